package com.crashlytics.tools.android.project;

import java.util.UUID;

/**
 * Reads the id of the project's current build.
 */
public interface BuildIdReader {

  /**
   * @return the build id, or null when the project has none.
   */
  UUID getBuildId();
}
