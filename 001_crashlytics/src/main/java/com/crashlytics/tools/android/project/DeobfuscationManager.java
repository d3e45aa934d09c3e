package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Keeps a project's deobfuscation (ProGuard mapping) files until they are uploaded.
 */
public interface DeobfuscationManager {

  /**
   * @return where files go once uploaded.
   */
  File getDeobfuscationStorageDirectory();

  /**
   * @return where files wait for upload.
   */
  File getDeobfuscationDirectory();

  /**
   * @return the files waiting for upload.
   */
  List<File> getDeobfuscationFiles() throws IOException;

  boolean hasCachedDeobfuscationFiles();

  /**
   * Keeps a copy of the file for the current build, to be uploaded later.
   */
  void storeDeobfuscationFile(File deobsFile, String obfuscatorId, String obfuscatorVersion) throws IOException;
}
