package com.crashlytics.tools.android;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Release notes to show, possibly a download not yet taken in: commit makes it the current notes.
 */
public class StageableReleaseNotes {
  private final ReleaseNotesManager _manager;
  private final Optional<File> _staged;

  StageableReleaseNotes(ReleaseNotesManager manager, Optional<File> staged) {
    _manager = manager;
    _staged = staged;
  }

  /**
   * Takes a staged download in as the current notes (nothing to do for the current notes).
   */
  public void commit() throws IOException {
    if (_staged.isPresent()) {
      _manager.commit(_staged.get());
    }
  }

  /**
   * The notes' HTML; throws when there are none yet, so callers fall back to the built-in notes.
   */
  public InputStream getInput() throws IOException {
    return _manager.openReleaseNotes(_staged);
  }

  public String getBuiltInPath() {
    return _manager.getBuiltInReleaseNotesPath();
  }

  /**
   * Marks the update as seen.
   */
  public void clearUpdate() throws IOException {
    _manager.clearUpdate(this);
  }
}
