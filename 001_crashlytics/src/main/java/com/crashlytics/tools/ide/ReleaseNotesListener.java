package com.crashlytics.tools.ide;

/**
 * Release notes listener
 */
public interface ReleaseNotesListener {
    
   /**
    * fired when new release notes are available
    */
   void newReleaseNotesAvailable();
}
