package com.crashlytics.tools.android.project;

import java.io.IOException;
import java.util.UUID;

/**
 * Keeps the id of the project's current build.
 */
public interface BuildIdManager extends BuildIdReader {

  /**
   * Gives the build a fresh id and stores it.
   */
  UUID updateBuildId() throws IOException;

  void removeBuildId();
}
