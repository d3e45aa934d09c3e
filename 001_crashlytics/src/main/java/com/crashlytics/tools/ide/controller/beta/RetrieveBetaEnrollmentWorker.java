/*
 * Checks on a SwingWorker whether the organization's beta distribution enrollment has flipped.
 * doInBackground compares enrollments fetched from the web with the local organization. Only if
 * they differ does it fetch a fresh copy of the app to compare the beta flag. done then runs on
 * the event thread and tells the BetaEnrollmentListener about a change or a failed request.
 */
package com.crashlytics.tools.ide.controller.beta;

import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.Organization;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class RetrieveBetaEnrollmentWorker extends SwingWorker<Optional<Boolean>, Void> {
  private final BetaEnrollmentListener _listener;
  private final App _app;

  public RetrieveBetaEnrollmentWorker(App app, BetaEnrollmentListener listener) {
    _app = app;
    _listener = listener;
  }

  @Override
  public void done() {
    try {
      // get returns the Optional from doInBackground; absent means nothing changed, and the
      // listener is not called.
      Optional<Boolean> enrollmentChange = get();

      if (enrollmentChange.isPresent()) {
        _listener.onBetaEnrollmentChanged(_app, enrollmentChange.get());
      }
    } catch (InterruptedException e) {
      // Interruption and cancellation are only logged, and the listener hears nothing of them.
      DeveloperTools.logE("Crashlytics was interrupted during beta enrollment check.", e);
    } catch (CancellationException e) {
      DeveloperTools.logW("Crashlytics encountered an interruption", e);
    } catch (ExecutionException e) {
      // The ExecutionException wraps whatever doInBackground threw, such as the declared
      // IOException or AuthenticationException; only the unwrapped cause goes to the listener.
      Throwable cause = e.getCause();
      DeveloperTools.logE("Crashlytics failed to request enrollments for Organization: " + _app.getOrganization(), e);
      _listener.onBetaEnrollmentChangeFailed(cause);
    }
  }

  @Override
  public Optional<Boolean> doInBackground() throws IOException, AuthenticationException {
    DeveloperTools.logD("Performing enrollments poll request");

    // - retrieve the current org
    // - retrieve the enrollments from the web
    // - see if the org needs to be updated
    // -- true: see if the app needs to be updated
    // --- true: signal the org listener

    Organization org = _app.getOrganization();

    WebApi webApi = DeveloperTools.getWebApi();
    Map<String, Object> enrollments = webApi.getEnrollments(org);

    DeveloperTools.logD("Enrollments from web: " + enrollments);
    DeveloperTools.logD("Enrollments from local org: " + org.getEnrollments());

    // Only a differing enrollment map triggers the extra getApp request, so an unchanged
    // organization costs a single call.
    if (!org.enrollmentsEqual(enrollments)) {
      DeveloperTools.logD("Org enrollments have changed. Refreshing app/org info");

      boolean currentBetaEnabled = org.isBetaDistibutionEnabled();
      DeveloperTools.logD("Current app beta distribution enabled: " + currentBetaEnabled);

      App refreshedApp = webApi.getApp(_app.getBundleIdForDisplay(), true);
      boolean refreshedBetaEnabled = refreshedApp.getOrganization().isBetaDistibutionEnabled();

      DeveloperTools.logD("Refreshed app beta distribution enabled: " + refreshedBetaEnabled);

      // For example, a local flag of false and a refreshed flag of true give Optional.of(true).
      // Equal flags fall through to absent even though enrollments changed. The listener receives
      // the original _app, not refreshedApp.
      if (currentBetaEnabled != refreshedBetaEnabled) {
        DeveloperTools.logD("Beta distribution enrollment has changed. Redisplaying page.");
        // This returns the value from after the refresh.
        return Optional.of(refreshedBetaEnabled);
      }
    }

    // This log line is reached only when no change is returned.
    DeveloperTools.logD("Completed enrollments poll request");

    return Optional.absent();
  }

  public static interface BetaEnrollmentListener {
    public void onBetaEnrollmentChanged(App app, boolean enrolled);

    public void onBetaEnrollmentChangeFailed(Throwable cause);
  }
}
