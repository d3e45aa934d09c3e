package com.crashlytics.tools.android;

import java.io.File;

/**
 * An SDK jar kept somewhere, such as in a project's libs folder.
 */
public interface PersistedSDK {
  boolean exists();

  File getLocation();
}
