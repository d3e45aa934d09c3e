/*
 * Shows the beta distribution status of one app release. The page has a header with the app icon,
 * name and bundle ID, a DistributionStatusPanel in the center, and the user's avatar, name and
 * organization at the bottom. While the page is shown, a single-thread scheduler fetches the
 * release from the web API right away and then every two minutes. Each non-null result is handed
 * to the panel on the Swing event thread. Hiding the page cancels the polling, and dispose shuts
 * the executor down. The page can go back to an issues page or open the testers page, and an
 * authentication failure sends the user to the login page.
 */
package com.crashlytics.tools.ide.app.ota;

import com.crashlytics.api.App;
import com.crashlytics.api.AppRelease;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.GoogleAnalyticsScreenView;
import com.crashlytics.api.User;
import com.crashlytics.api.ota.Release;
import com.crashlytics.swing.AppIconNameLabel;
import com.crashlytics.swing.GravatarImageLabel;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.MigBoxLayout;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.ota.DistributionStatusPanel;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.IssuesPage;
import com.crashlytics.util.LabelUpdateCallback;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class OtaDistributionStatusPage extends AppPage {

    public static final String ID = "BetaDistributionStatus";

    /**
     * Two minutes expressed in milliseconds, 120000, used as the fixed polling rate.
     */
    private static final long POLL_INTERVAL_MS = TimeUnit.MILLISECONDS
            .convert(2, TimeUnit.MINUTES);

    /**
     * Catching every exception also keeps the schedule alive, because a periodic task that throws
     * is not run again by ScheduledExecutorService.
     */
    private final Runnable _loadReleaseRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                loadRelease();
                DeveloperTools.logD("Crashlytics finished loading release details.");
            } catch (Exception e) {
                // Exceptions thrown from a scheduled task are not logged; catch them so they are.
                DeveloperTools.logE("Crashlytics failed to load release details.", e);
            }
        }
    };

    /**
     * A single thread means release loads run one at a time and never overlap.
     */
    private final ScheduledExecutorService _pollingExecutor = Executors
            .newSingleThreadScheduledExecutor();
    private final App _app;
    private final AppRelease _appRelease;
    private final DistributionStatusPanel _statusPanel;
    private final AppIconNameLabel _appIconNameLabel;
    private final IssuesPage _issuesPage;
    private final Optional<IdeProject> _project;
    private final User _user;

    /**
     * Null whenever polling is stopped; it is read and written only inside the synchronized start
     * and stop methods.
     */
    private ScheduledFuture<?> _maybePollingFuture;
    /**
     * Most recent release returned by the web API, written on the polling thread.
     */
    private Release _release;

    public OtaDistributionStatusPage(IssuesPage issuesPage, AppWindow appWindow, App app,
            AppRelease appRelease,
            final Optional<IdeProject> project, User user) {
        super(appWindow, ID,
                EnumSet.noneOf(PageConfig.class));

        _issuesPage = issuesPage;
        _app = app;
        _project = project;
        _user = user;
        _appRelease = appRelease;

        _appIconNameLabel = new AppIconNameLabel();
        _appIconNameLabel.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        _appIconNameLabel.setNameText(app.getName());
        _appIconNameLabel.setBundleIDText(app.getBundleIdForDisplay());

        Optional<URL> icon = app.getIconUrl();
        // The icon is fetched only when the app has an icon URL; the callback fills the icon label
        // once it arrives.
        if (icon.isPresent()) {
            getDataService().getIcon(icon.get(), new LabelUpdateCallback(
                    _appIconNameLabel.getAppIconLabel(), 42));
        }

        //
        // Status panel
        //
        _statusPanel = new DistributionStatusPanel(this);

        //
        // User gravatar/avatar
        //

        final int gravatarSize = 30;
        Dimension gravatarDimension = new Dimension(gravatarSize, gravatarSize);
        GravatarImageLabel gravatar =
                new GravatarImageLabel(user.getEmail(), gravatarSize);
        gravatar.setPreferredSize(gravatarDimension);

        //
        // User/company info at the bottom
        //

        JLabel userNameLabel = UiUtils.createPlaintextLabel(user.getName());
        userNameLabel.setFont(UiConstants.FONT_ISSUE_SUBTITLE);
        userNameLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);

        JLabel orgNameLabel = UiUtils.createPlaintextLabel(app.getOrganization().getName());
        orgNameLabel.setFont(UiConstants.FONT_ISSUE_SUBTITLE);
        orgNameLabel.setForeground(UiConstants.COLOR_TEXT_SECONDARY);

        JPanel userOrgPanel = LayoutUtil.createTransparentPanel();
        userOrgPanel.setLayout(MigBoxLayout.createYAxisLayout());
        userOrgPanel.add(LayoutUtil.createVerticalSpacer(), MigBoxLayout.FLEXIBLE);
        userOrgPanel.add(userNameLabel, MigBoxLayout.FIX_Y);
        userOrgPanel.add(Box.createVerticalStrut(2), MigBoxLayout.FIX_Y);
        userOrgPanel.add(orgNameLabel, MigBoxLayout.FIX_Y);
        userOrgPanel.add(LayoutUtil.createVerticalSpacer(), MigBoxLayout.FLEXIBLE);

        JPanel bottomPanel = LayoutUtil.createTransparentPanel(new BorderLayout(10, 0));
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        bottomPanel.add(gravatar, BorderLayout.WEST);
        bottomPanel.add(userOrgPanel, BorderLayout.CENTER);

        //
        // Add to this page
        //

        setLayout(new BorderLayout());
        add(_appIconNameLabel, BorderLayout.NORTH);
        add(_statusPanel, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);
    }

    @Override
    public boolean isInterruptable() {
        return true;
    }

    public void goBack() {
        IssuesPage issuesPage = _issuesPage;

        // When no issues page was passed in, a distribution issues page for this app is built so
        // going back always has a target.
        if (issuesPage == null) {
            issuesPage =
                    IssuesPage.createDistributionPage(getCrashlyticsWindow(), Optional.of(_app),
                            _project, _user);
        }

        showPage(issuesPage, AnimationType.SLIDE, AnimationDirection.REVERSED);
    }

    public void showAddTesters() {
        OtaPeoplePage page = new OtaPeoplePage(this, _app, _appRelease, null, _project, _user);
        showPage(page, AnimationType.CROSS_FADE, AnimationDirection.NORMAL);
    }

    public App getApp() {
        return _app;
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Polling is tied to visibility: it starts when the page is shown and stops when it is
        // hidden.
        startPolling();
    }

    @Override
    public void onHide() {
        super.onHide();
        stopPolling();
    }

    @Override
    protected void dispose() {
        // After shutdown the executor accepts no new tasks, so the page cannot poll again once
        // disposed.
        _pollingExecutor.shutdown();
    }

    private synchronized void startPolling() {
        // The null check stops a second schedule from being created when the page is shown while
        // polling is already running.
        if (_maybePollingFuture == null) {
            // Start polling
            _maybePollingFuture = _pollingExecutor.scheduleAtFixedRate(
                    _loadReleaseRunnable,
                    0L,
                    POLL_INTERVAL_MS,
                    TimeUnit.MILLISECONDS);
            DeveloperTools.logD("Crashlytics has scheduled release details updates.");
        }
    }

    private synchronized void stopPolling() {
        if (_maybePollingFuture != null) {
            // Passing false lets a load that is already running finish instead of interrupting it.
            _maybePollingFuture.cancel(false);
            _maybePollingFuture = null;
            DeveloperTools.logD("Crashlytics has unscheduled release details updates.");
        }
    }

    private void loadRelease() {
        try {
            String apiKey = _app.getOrganization().getApiKey();

            _release = DeveloperTools.getWebApi().getRelease(apiKey, _appRelease.packageName,
                    _appRelease.instanceIdentifier, _appRelease.displayVersion,
                    _appRelease.buildVersion);

            // A null result leaves the panel showing whatever it showed before.
            if (_release != null) {
                // Copying into a local captures this fetch's result, so the Swing task does not
                // read a field that a later poll may have replaced.
                final Release release = _release;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        _statusPanel.setRelease(release);
                    }
                });
            }
        } catch (IOException e) {
            DeveloperTools.logW("Unable to load testers", e);
        } catch (AuthenticationException e) {
            DeveloperTools.logW("Crashlytics authentication failed.", e);
            // On authentication failure, the login page is shown and given what the controller
            // returns for an issues-page request for this project.
            showLoginPage(getCrashlyticsWindow().getController().onIssuesPageRequested(_project));
        }
    }

    @Override
    public GoogleAnalyticsScreenView.Builder createScreenViewBuilder() {
        // Adds the app's organization ID to the analytics screen view built by the base page.
        return super.createScreenViewBuilder()
                .organizationId(_app.getOrganization().getId());
    }
}
