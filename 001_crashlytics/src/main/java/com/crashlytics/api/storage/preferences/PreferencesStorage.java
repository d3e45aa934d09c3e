package com.crashlytics.api.storage.preferences;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/**
 * Loads and commits named preference sets. A set never committed loads empty.
 */
public interface PreferencesStorage {

  ListenableFuture<Preferences> loadPreferencesNamed(String name);

  Preferences blockingLoadPreferencesNamed(String name) throws ExecutionException, InterruptedException;

  /**
   * Writes the set under its name; comments (may be null) head the stored file.
   */
  ListenableFuture<Void> commitPreferences(Preferences preferences, String comments);

  void blockingCommitPreferences(Preferences preferences, String comments) throws ExecutionException, InterruptedException;
}
