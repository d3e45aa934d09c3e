package com.crashlytics.tools.android.project;

import java.io.IOException;
import java.util.Properties;

public interface BuildPropertiesManager {

  /**
   * Determines if build properties exist.
   * @return True if build properties exist; false otherwise.
   */
  boolean buildPropertiesExist();

  /**
   * Writes the given build properties to the appropriate location based on the type of project
   * being managed.
   * 
   * @return A {@link Properties} instance with the given build properties
   */
  Properties updateBuildProperties(String buildId, String applicationName, String packageName,
      String versionCode, String versionName) throws IOException;
  /**
   * Returns nothing, so callers cannot tell whether removal happened.
   */
  void removeBuildProperties();
}
