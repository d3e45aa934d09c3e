package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;

/**
 * What the tools read from an app's AndroidManifest.xml. Class names are fully qualified; values
 * the manifest does not give are null.
 */
public interface ManifestData {

  /**
   * The manifest could not be found, read or parsed.
   */
  public static class ManifestIOException extends IOException {
    public ManifestIOException(String message) {
      super(message);
    }

    public ManifestIOException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * @return the activity launched from the home screen (action MAIN, category LAUNCHER).
   */
  String getMainActivity();

  /**
   * @return the application's own Application subclass.
   */
  String getApplicationClass();

  /**
   * @return the value of the com.crashlytics.ApiKey meta-data.
   */
  String getApiKey();

  boolean usesPermission(String permission);

  String getPackageName();

  /**
   * @return the application label, with a string resource resolved.
   */
  String getApplicationName();

  /**
   * @return the launcher icon file in the resource folder.
   */
  File getLauncherIcon();

  Integer getVersionCodeOrNull();

  String getVersionName();
}
