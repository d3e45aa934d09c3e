package com.crashlytics.tools.intellij.app;

import com.crashlytics.tools.android.StageableReleaseNotes;

import java.io.File;

/**
 * Encapsulates a tuple of values associated with an integration.
 */
public class Integration {

  /**
   * The integration download file.
   */
  public final File download;

  /**
   * The integration release notes for this update.
   */
  public final StageableReleaseNotes notes;

  /**
   * Stores both values as given, without null checks.
   */
  public Integration(File download, StageableReleaseNotes notes) {
    this.download = download;
    this.notes = notes;
  }
}
