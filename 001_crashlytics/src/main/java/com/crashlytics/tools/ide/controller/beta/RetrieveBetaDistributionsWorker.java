/*
 * Performs one poll of the release summaries for an app's package, using its organization's API
 * key. It delivers the list, or the failure, to a BetaDistributionsListener on the Swing event
 * thread.
 */
package com.crashlytics.tools.ide.controller.beta;

import com.crashlytics.api.App;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.tools.android.DeveloperTools;

import java.util.List;

import javax.swing.SwingUtilities;

public class RetrieveBetaDistributionsWorker implements Runnable {
  private final App _app;
  private final BetaDistributionsListener _listener;

  public RetrieveBetaDistributionsWorker(App app, BetaDistributionsListener listener) {
    _app = app;
    _listener = listener;
  }

  @Override
  public void run() {
    try {
      DeveloperTools.logD("Performing distributions poll request");
      final String apiKey = _app.getOrganization().getApiKey();
      String appPackageName = _app.getBundleIdForDisplay();

      final List<ReleaseSummary> releaseSummaries = DeveloperTools.getWebApi().getReleaseSummaries(apiKey,
              appPackageName);
      DeveloperTools.logD("Completed distributions poll.");

      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          _listener.distributionsUpdated(releaseSummaries);
        }
      });
    } catch (final Exception e) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          _listener.onBetaDistributionFailed(e);
        }
      });
    }
  }

  public static interface BetaDistributionsListener {
    public void distributionsUpdated(List<ReleaseSummary> releases);

    public void onBetaDistributionFailed(Throwable cause);
  }
}
