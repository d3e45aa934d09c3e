/*
 * Keeps one manifest path and opens a new stream on it at each call; the caller must close each
 * stream it gets.
 */
package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a manifest that is a file on disk.
 */
public class ManifestFileProvider {
  private final File _manifestFile;

  public ManifestFileProvider(File manifestFile) {
    _manifestFile = manifestFile;
  }

  public File getManifestFile() {
    return _manifestFile;
  }

  public InputStream getManifestStream() throws ManifestData.ManifestIOException {
    try {
      return new FileInputStream(_manifestFile);
    } catch (IOException e) {
      throw new ManifestData.ManifestIOException("Crashlytics could not find the manifest at "
          + _manifestFile.getAbsolutePath(), e);
    }
  }
}
