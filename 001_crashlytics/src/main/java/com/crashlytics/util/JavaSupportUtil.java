package com.crashlytics.util;

/**
 * Checks of the running Java version.
 */
public class JavaSupportUtil {

  /**
   * True when the running Java version is at least major.minor.micro_update, e.g. (1, 7, 0, 40)
   * for 1.7.0_40. Versions such as "17.0.2" count as 17.0.2_0.
   */
  public static boolean isAboveVersion(int major, int minor, int micro, int update) {
    int[] wanted = {major, minor, micro, update};
    int[] running = parse(System.getProperty("java.version", ""));
    for (int i = 0; i < wanted.length; i++) {
      if (running[i] != wanted[i]) {
        return running[i] > wanted[i];
      }
    }
    return true;
  }

  private static int[] parse(String version) {
    int[] parts = new int[4];
    String[] tokens = version.split("[._\\-+]");
    for (int i = 0; i < parts.length && i < tokens.length; i++) {
      try {
        parts[i] = Integer.parseInt(tokens[i]);
      } catch (NumberFormatException e) {
        break;
      }
    }
    return parts;
  }
}
