package com.crashlytics.tools.android.project;

import java.io.IOException;

/**
 * The per-build steps of one Android project.
 */
public interface AndroidBuildHandler {

  /**
   * Writes the resources a build carries (such as a fresh build id).
   */
  ResourceUpdateData updateBuildResources() throws IOException;

  /**
   * Removes what updateBuildResources wrote.
   */
  void cleanBuildResources();

  /**
   * Tells the web service that the project was built.
   */
  void notifyBuildEvent();
}
