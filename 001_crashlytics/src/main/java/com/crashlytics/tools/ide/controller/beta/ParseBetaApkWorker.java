/*
 * Validates a dropped APK off the UI thread and reports the outcome back on the Swing event
 * thread. run reads build properties from the file and checks them against the app. It then sends
 * either an error message or the parsed release to its BetaApkSelectionListener.
 */
package com.crashlytics.tools.ide.controller.beta;

import com.crashlytics.api.App;
import com.crashlytics.api.AppRelease;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.app.TextResource;
import com.crashlytics.tools.utils.ApkUtils;
import com.google.common.base.Optional;

import java.io.File;

import javax.swing.SwingUtilities;

public class ParseBetaApkWorker implements Runnable {
  private final BetaApkSelectionListener _listener;
  private final App _app;
  private final File _apkFile;
  private AppRelease _appRelease;

  public ParseBetaApkWorker(BetaApkSelectionListener listener, App app, File apkFile) {
    _listener = listener;
    _app = app;
    _apkFile = apkFile;
  }

  @Override
  public void run() {
    String errorMessage = null;

    try {
      _appRelease = ApkUtils.readBuildPropertiesFromApk(_apkFile);
      DeveloperTools.logD("Parsed app release info: " + _appRelease);

      // The checks run in order and stop at the first failure: missing release info, then a
      // package name that does not match the app, then an unsigned APK.
      if (_appRelease == null) {
        errorMessage = TextResource.IssuesPage_noAppRelease;
      } else if (!_app.identifierEquals(_appRelease.packageName)) {
        errorMessage = String.format(TextResource.IssuesPage_packageNotMatching,
                _appRelease.packageName, _app.getBundleIdForDisplay());
      } else if (!ApkUtils.isSigned(_apkFile)) {
        errorMessage = TextResource.IssuesPage_apkUnsigned;
      }
    } catch (Exception e) {
      // Any exception, including one from the signature check, becomes the error text; when it has
      // no message, toString still supplies the exception's class name.
      errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
    }

    // A null errorMessage here means every check passed, and that picks the success branch below.
    final Optional<String> optionalErrorMessage = Optional.fromNullable(errorMessage);

    if (optionalErrorMessage.isPresent()) {
      DeveloperTools.logD("Crashlytics could not handle the APK drop. " + errorMessage);

      // Both outcomes are posted with invokeLater, so the listener always runs on the event
      // thread.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          _listener.onError(optionalErrorMessage);
        }
      });
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          _listener.onApkParsed(_appRelease, _apkFile);
        }
      });
    }
  }

  public static interface BetaApkSelectionListener {
    public void onApkParsed(AppRelease appRelease, File apkFile);

    public void onError(Optional<String> message);
  }
}
