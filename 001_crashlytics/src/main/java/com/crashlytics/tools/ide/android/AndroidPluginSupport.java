package com.crashlytics.tools.ide.android;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.DeobfuscationManager;
import com.crashlytics.tools.android.project.DeobsUploader;
import com.crashlytics.tools.ide.IdeProject;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AndroidPluginSupport {

  private static final long SDK_UPDATER_STARTUP_DELAY_MS = 60 * 1000;

  public static final long UPLOAD_DEOBS_STARTUP_DELAY_MS = 60 * 1000;

  /**
   * Half of the SDK startup delay: 60 000 / 2 = 30 000 ms between upload attempts, which the retry
   * log reports as 30 seconds.
   */
  private static final long UPLOAD_DEOBS_RETRY_DELAY_MS = SDK_UPDATER_STARTUP_DELAY_MS / 2;

  /**
   * One hour in milliseconds (60 × 60 × 1000 = 3 600 000), the period between SDK update checks.
   */
  private static final long CHECK_FOR_UPDATES_INTERVAL = 60 * 60 * 1000;

  /**
   * Longest time, 3 000 ms, that stopPlugin blocks waiting for an interrupted update to finish.
   */
  private static final long WAIT_FOR_TERMINATION_DELAY = TimeUnit.SECONDS.toMillis(3);

  private ScheduledExecutorService _sdkUpdateWorker;
  private Timer _uploadTimer;
  private ScheduledFuture<?> _sdkUpdateFuture;

  public AndroidPluginSupport() {
    _sdkUpdateWorker = Executors.newSingleThreadScheduledExecutor();
    _uploadTimer = null;
    _sdkUpdateFuture = null;
  }

  public void startPlugin() {
    // no-op
  }

  public synchronized void stopPlugin() {
    DeveloperTools.logD("Shutting down SDK Updater...");

    // The timer is null when uploads were never started or a pass already finished with nothing to
    // retry.
    if (_uploadTimer != null) {
      _uploadTimer.cancel();
      _uploadTimer = null;
    }

    // Shutdown SDK update worker
    _sdkUpdateWorker.shutdownNow();
    try {
      // shutdownNow interrupts a running update, and this wait gives it up to 3 s to end. An
      // interruption of the stopping thread is only logged.
      _sdkUpdateWorker.awaitTermination(WAIT_FOR_TERMINATION_DELAY, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      DeveloperTools.logD("Crashlytics interrupted the SDK updater to shutdown during an update.");
    }
  }

  /**
   * Setup the SDK update worker that occasionally checks to see if the unzipped form of the SDK is
   * up-to-date and updates it if a new version exists.
   */
  public synchronized void startSDKUpdateWorker(AndroidIde ide) {
    // The stored future keeps repeated calls from scheduling a second repeating update.
    if (_sdkUpdateFuture == null) {
      DeveloperTools.logD("Crashlytics is starting to update the SDK after waiting for "
        + SDK_UPDATER_STARTUP_DELAY_MS + " ms.");
      // The first run comes after 60 s and then every hour. The runnable catches its own
      // exceptions, so one failed update does not suppress later runs.
      _sdkUpdateFuture =
        _sdkUpdateWorker.scheduleAtFixedRate(new SDKUpdateBehavior(ide), SDK_UPDATER_STARTUP_DELAY_MS,
          CHECK_FOR_UPDATES_INTERVAL, TimeUnit.MILLISECONDS);
    }
  }

  public class SDKUpdateBehavior implements Runnable {
    private final AndroidIde _ide;

    public SDKUpdateBehavior(AndroidIde ide) {
      this._ide = ide;
    }

    public void run() {
      try {
        DeveloperTools.logD("Crashlytics is attempting to update the SDK.");
        _ide.updateThenRefreshSDKs(true);
      } catch (Exception e) {
        DeveloperTools.logE("Crashlytics couldn't update the SDK.", e);
      }
    }
  }

  public synchronized void startUploadingDeobfuscationFiles(final AndroidIde ide, long delay) {
    if (_uploadTimer == null) {
      _uploadTimer = new Timer("Crashlytics Deobfuscation Uploader");
      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          attemptDeobsUploadAndCancelTimer(ide);
        }
      };

      // The first attempt comes after the caller's delay, then one every 30 s until a pass cancels
      // the timer.
      _uploadTimer.schedule(task, delay, UPLOAD_DEOBS_RETRY_DELAY_MS);
    }
  }

  /**
   * Attempts to locate and upload deobfuscation files for all projects in the workspace. If there
   * are files to be uploaded and all uploads are successful, then _uploadTimer will be canceled.
   * Subsequent calls to this will do nothing.
   */
  private synchronized <T extends IdeProject> void attemptDeobsUploadAndCancelTimer(AndroidIde<T> ide) {
    // This runs on the timer thread but locks the same instance as stopPlugin and the start
    // methods. The flag is set when any project with cached files fails to upload or throws, which
    // keeps the timer retrying.
    boolean runAgain = false;

    for (T ideProject : ide.getProjects()) {
      try {
        String apiKey = ide.getApiKey(ideProject);
        // Projects without a well-formed API key are skipped and never cause a retry.
        if (!DeveloperTools.isValidApiKeyFormat(apiKey)) {
          continue;
        }

        DeobfuscationManager handler = ide.getDeobsManager(ide.createAndroidProject(ideProject));
        DeobsUploader uploader = new DeobsUploader(DeveloperTools.getWebApi());

        // Projects with no cached files count as done.
        if (handler.hasCachedDeobfuscationFiles()) {
          boolean succeeded = uploader.uploadDeobfuscationFiles(handler, apiKey);
          DeveloperTools.logD("Deobfuscation file upload " + (succeeded ? "succeeded" : "FAILED")
              + " for " + ideProject.getName());

          runAgain = (runAgain || !succeeded);
        }
      } catch (Exception e) {
        DeveloperTools.logW("Exception occurred while attempting to upload deobfuscation files for "
            + ideProject.getName(), e);
        runAgain = true;
      }
    }

    if (!runAgain) {
      _uploadTimer.cancel();
      _uploadTimer = null;
    } else {
      DeveloperTools.logD("Deobfuscation file(s) upload failed for at least one project, scheduling another attempt in "
          + UPLOAD_DEOBS_RETRY_DELAY_MS / 1000 + " seconds.");
    }
  }
}
