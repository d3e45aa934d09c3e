/*
 * Describes an Android project to the build and onboarding code: where its manifest, resources,
 * assets, data and properties files are, plus its API key, build secret, package name, application
 * name and icon. The constants hold conventional file and directory names used with such projects.
 */
package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;

public interface AndroidProject {
  
  public static final String GRADLE_PREFIX = "src/main/";
  public static final String ANDROID_MANIFEST_FILENAME = "AndroidManifest.xml";
  public static final String DEOBS_SUBDIR = "deobs";
  public static final String DEOBS_STORAGE_DIR = "deobs_uploaded";
  public static final String ANDROID_RESOURCE_DIRECTORY = "res";
  public static final String ANDROID_ASSETS_DIRECTORY = "assets";
  public static final String PROPERTY_FILENAME = "crashlytics.properties";
  
  public File getManifestFile();

  public ManifestData getManifestData();

  public File getDataDirectory();

  public File getLauncherIcon() throws IOException;
  
  public File getResourceFile();
  
  public File getRootPath();

  public File getAssetsDir();
  
  public String getApiKey();

  public File getPropertiesPath();

  public String getProjectType();
  
  public String getBuildSecret();
  
  /**
   * @return the package name of the project
   */
  public String getPackageName();

  /**
   * @return the application name (launcher name)
   */
  public String getApplicationName();

  /**
   * @return the launcher icon 
   */
  public File getIcon();

  /**
   * DefaultAndroidBuildHandler maintains the build secret, and writes or removes build properties,
   * only when this is true.
   */
  public boolean isBetaDistributionEnabled();
}
