/*
 * Points a PersistedSDK at one file path; the SDK counts as existing only while that path is a
 * regular file.
 */
package com.crashlytics.tools.android;

import java.io.File;

/**
 * An SDK jar at a file path.
 */
public class FileBasedSDK implements PersistedSDK {
  private final File _location;

  public FileBasedSDK(File location) {
    _location = location;
  }

  @Override
  public boolean exists() {
    return _location.isFile();
  }

  @Override
  public File getLocation() {
    return _location;
  }
}
