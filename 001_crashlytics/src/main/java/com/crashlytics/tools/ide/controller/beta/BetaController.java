/*
 * Coordinates the beta distribution pane. While the pane is visible, it polls for release
 * summaries on a shared scheduled executor. It also parses a dropped APK on the same executor.
 * Workers report back through the two listener interfaces this class implements, and the
 * controller forwards results to the registered BetaListener or to the IssuesPage. onBetaPaneShown
 * sets the listener that distributionsUpdated, onError, onApkError and onApkParsed call, and at
 * most one poll and one parse task are tracked at a time.
 */
package com.crashlytics.tools.ide.controller.beta;

import com.crashlytics.api.App;
import com.crashlytics.api.AppRelease;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.tools.ide.app.IssuesPage;
import com.google.common.base.Optional;

import java.awt.Component;
import java.io.File;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BetaController
  implements ParseBetaApkWorker.BetaApkSelectionListener, RetrieveBetaDistributionsWorker.BetaDistributionsListener {
  /**
   * Two minutes in milliseconds, 120000, used as the fixed period between distribution polls.
   */
  private static final long POLL_INTERVAL_MS = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);

  private final ScheduledExecutorService _asyncExecutor;
  private final IssuesPage _appPage;

  /**
   * Handle of the current poll, or null when the pane is hidden or beta distribution is off;
   * cancelling it stops later runs.
   */
  private ScheduledFuture<?> _maybeDistributionsPollingFuture;
  private Future<?> _maybeApkSelectionFuture;
  private BetaListener _listener;

  public BetaController(ScheduledExecutorService asyncExecutor, IssuesPage kitsPage) {
    _asyncExecutor = asyncExecutor;
    _appPage = kitsPage;
    _listener = null;
  }

  public void onBetaPaneShown(BetaListener listener, App app) {
    _listener = listener;

    // Any earlier poll is cancelled first, so showing the pane twice never leaves two polls
    // scheduled. cancel(false) does not interrupt a poll already in progress, which may still
    // deliver one result.
    if (_maybeDistributionsPollingFuture != null) {
      _maybeDistributionsPollingFuture.cancel(false);
      _maybeDistributionsPollingFuture = null;
    }

    // Polling starts only for organizations with beta distribution enabled. With an initial delay
    // of 0, the first request runs at once and then every 120000 ms.
    if (app.getOrganization().isBetaDistibutionEnabled()) {
      _maybeDistributionsPollingFuture = _asyncExecutor.scheduleAtFixedRate(new RetrieveBetaDistributionsWorker(app,
              this), 0, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }
  }

  public void onBetaPaneHidden() {
    if (_maybeDistributionsPollingFuture != null) {
      _maybeDistributionsPollingFuture.cancel(false);
      _maybeDistributionsPollingFuture = null;
    }
  }

  @Override
  public void distributionsUpdated(List<ReleaseSummary> summary) {
    _listener.distributionsUpdated(summary);
  }

  @Override
  public void onBetaDistributionFailed(Throwable cause) {
    // Only an authentication failure is acted on, by handing off to the page; other causes are
    // dropped and the next scheduled poll runs as usual.
    if (cause instanceof AuthenticationException) {
      onUnauthenticated();
    }
  }

  private void onUnauthenticated() {
    _appPage.onUnauthenticated();
  }

  @Override
  public void onError(Optional<String> message) {
    // The drop-handling state is cleared before the error is shown, just as onApkParsed clears it
    // on success.
    _listener.setHandlingDropUiState(false);
    _listener.showError(message);
  }

  public void onApkError(Throwable t) {
    _listener.showApkError(t);
  }

  public void onReleaseSummarySelected(ReleaseSummary releaseSummary) {
    _appPage.onReleaseSummarySelected(releaseSummary);
  }

  public void onHandlingDropUiStateChanged(Component preventInteractionsPane, boolean handlingDrop) {
    _appPage.onHandlingDropUiStateChanged(preventInteractionsPane, handlingDrop);
  }

  public void onApkUploading() {
    _appPage.onApkUploading();
  }

  @Override
  public void onApkParsed(AppRelease appRelease, File apkFile) {
    _listener.setHandlingDropUiState(false);
    _appPage.onApkParsed(appRelease, apkFile);
  }

  public void onApkSelected(App app, File distributionFile) {
    // A newer drop replaces the pending parse. cancel(false) stops a parse that has not started,
    // while one already running can still call back.
    if (_maybeApkSelectionFuture != null) {
      _maybeApkSelectionFuture.cancel(false);
      _maybeApkSelectionFuture = null;
    }

    _maybeApkSelectionFuture = _asyncExecutor.submit(new ParseBetaApkWorker(this, app, distributionFile));
  }

  public static interface BetaListener {
    public void setHandlingDropUiState(boolean handling);

    public void distributionsUpdated(Iterable<ReleaseSummary> summary);

    public void showError(Optional<String> message);

    public void showApkError(Throwable error);
  }
}
