package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.BuildIdReader;
import com.crashlytics.tools.android.project.DataDirDeobsManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;

import java.io.File;
import java.util.Date;

/**
 * This customization of the default Deobfuscation manager wraps the IDE specific read/write action
 * handling, it enforces a write action within the invoked run method and a non-modal wait for the
 * result.
 */
public class IntelliJDeobsManager extends DataDirDeobsManager {

  public IntelliJDeobsManager(AndroidProject project, BuildIdReader buildIDManager) {
    super(project, buildIDManager);
  }

  @Override
  public void storeDeobfuscationFile(final File deobsFile, final String obfuscatorId, final String obfuscatorVersion) {
    // The timestamp is read only for the debug log line.
    Date timestamp = new Date(deobsFile.lastModified());
    DeveloperTools.logD("Crashlytics to store deobfuscation file: " + deobsFile + " (timestamp = " + timestamp + ")");
    // invokeAndWait blocks until the Runnable has run; NON_MODAL defers it while a modal dialog is
    // open, so a caller holding such a dialog open would wait.
    ApplicationManager.getApplication().invokeAndWait(new Runnable() {
      @Override
      public void run() {
        // Write actions have to run on the event thread, which is why this call is nested inside
        // invokeAndWait.
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          @Override
          public void run() {
            try {
              // The qualified form is needed because plain super inside the anonymous Runnable
              // would refer to Runnable's superclass, not DataDirDeobsManager.
              IntelliJDeobsManager.super.storeDeobfuscationFile(deobsFile, obfuscatorId, obfuscatorVersion);
            } catch (Exception e) {
              DeveloperTools.logE("Could not store deobfuscation file locally " + deobsFile, e);
            }
          }
        });
      }
    }, ModalityState.NON_MODAL);
  }

}
