package com.crashlytics.util;

/**
 * Checks of the running operating system.
 */
public class OsUtil {

  public static boolean isOsMacOsX() {
    return System.getProperty("os.name", "").toLowerCase().startsWith("mac os x");
  }
}
