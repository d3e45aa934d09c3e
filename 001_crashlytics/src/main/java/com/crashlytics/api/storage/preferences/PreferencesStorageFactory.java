/*
 * Builds a file-backed PreferencesStorage whose load and commit work runs as tasks on one named
 * background thread. Loading reads the name's properties file from the directory, or starts empty
 * when it is absent. Committing snapshots the Preferences on the caller's thread, then calls
 * FileUtils.verifyDirectory and writes the snapshot. The blocking variants wait on the same
 * futures, so a failed task surfaces as an ExecutionException.
 */
package com.crashlytics.api.storage.preferences;

import com.crashlytics.tools.utils.FileUtils;
import com.crashlytics.tools.utils.NamedThreadBuilder;
import com.crashlytics.tools.utils.PropertiesUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

/**
 * Creates the storage that keeps each preference set as "<name>.properties" in a folder.
 */
public class PreferencesStorageFactory {

  public static PreferencesStorage createPreferencesStorageFor(File directory) {
    return new FilePreferencesStorage(directory);
  }

  /**
   * Loads and commits run one at a time on a single worker thread, so a load sees every commit
   * requested before it.
   */
  private static class FilePreferencesStorage implements PreferencesStorage {
    private final File _directory;
    /**
     * One thread runs tasks in submission order, so a load submitted after a commit of the same
     * name reads what that commit wrote.
     */
    private final ListeningExecutorService _executor = MoreExecutors.listeningDecorator(
        Executors.newSingleThreadExecutor(new NamedThreadBuilder("Preferences Storage")));

    FilePreferencesStorage(File directory) {
      _directory = directory;
    }

    private File fileFor(String name) {
      return new File(_directory, name + ".properties");
    }

    @Override
    public ListenableFuture<Preferences> loadPreferencesNamed(final String name) {
      return _executor.submit(new Callable<Preferences>() {
        @Override
        public Preferences call() throws Exception {
          File file = fileFor(name);
          // A missing file is not read at all; the set starts from empty Properties.
          Properties properties = file.exists() ? PropertiesUtils.read(file) : new Properties();
          return new Preferences(name, properties);
        }
      });
    }

    @Override
    public Preferences blockingLoadPreferencesNamed(String name) throws ExecutionException, InterruptedException {
      // Called on the worker thread itself, this would wait on a task queued behind the current
      // one.
      return loadPreferencesNamed(name).get();
    }

    @Override
    public ListenableFuture<Void> commitPreferences(final Preferences preferences, final String comments) {
      // Copied now, on the calling thread, so puts made after this call do not reach the file even
      // though the write runs later.
      final Properties properties = preferences.copyProperties();
      return _executor.submit(new Callable<Void>() {
        @Override
        public Void call() throws Exception {
          FileUtils.verifyDirectory(_directory);
          PropertiesUtils.write(fileFor(preferences.getName()), properties, comments);
          return null;
        }
      });
    }

    @Override
    public void blockingCommitPreferences(Preferences preferences, String comments) throws ExecutionException, InterruptedException {
      commitPreferences(preferences, comments).get();
    }
  }
}
