/*
 * Base manifest provider that reaches the manifest through an AndroidProject supplied by the
 * subclass. Manifest data and the manifest file come from that project, and an IOException from
 * getAndroidProject becomes a ManifestIOException that carries only a fixed message.
 */
package com.crashlytics.tools.android.project;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractManifestProvider implements ManifestProvider {

  @Override
  public ManifestData getManifestData() throws ManifestData.ManifestIOException {
    
    try {
      
      AndroidProject androidProject = getAndroidProject();
      ManifestData androidManifestData = androidProject.getManifestData();
      
      return androidManifestData;
      
    } catch (IOException e) {
      
      throw new ManifestData.ManifestIOException(
          "Crashlytics could not retrieve the manifest data from the android project.");
      
    }
  }
  
  protected abstract AndroidProject getAndroidProject() throws IOException;
  
  @Override
  public InputStream getManifestStream() throws ManifestData.ManifestIOException {
    // Encodes the subclass's manifest string with the platform default charset and wraps it in a
    // new in-memory stream on each call.
    return new ByteArrayInputStream(getManifestString().getBytes());
  }
  
  @Override
  public abstract String getManifestString() throws ManifestData.ManifestIOException;

  @Override
  public File getManifestFile() throws ManifestData.ManifestIOException {
    try {

      AndroidProject androidProject = getAndroidProject();
      return androidProject.getManifestFile();

    } catch (IOException e) {

      throw new ManifestData.ManifestIOException(
          "Crashlytics could not retrieve the manifest file from the android project.");

    }
  }

}
