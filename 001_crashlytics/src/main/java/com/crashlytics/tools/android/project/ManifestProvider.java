/*
 * The parsed data, raw stream, text and file are offered separately, and each can fail with
 * ManifestIOException.
 */
package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.InputStream;

/**
 * Gives access to one project's manifest.
 */
public interface ManifestProvider {

  ManifestData getManifestData() throws ManifestData.ManifestIOException;

  InputStream getManifestStream() throws ManifestData.ManifestIOException;

  String getManifestString() throws ManifestData.ManifestIOException;

  File getManifestFile() throws ManifestData.ManifestIOException;
}
