package com.crashlytics.tools.android;

/**
 * Told when the release notes gain an update the user has not seen, and when it is seen.
 */
public interface ReleaseNotesListener {
  void releaseNotesUpdated(StageableReleaseNotes notes);

  void releaseNotesCleared(StageableReleaseNotes notes);
}
