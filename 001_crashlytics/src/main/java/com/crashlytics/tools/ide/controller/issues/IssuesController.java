/*
 * Routes the issues panes. It keeps one listener per event type and a single shared poll that
 * fetches issues every two minutes on the scheduled executor. Each retrieved build-to-issues map
 * goes to every registered listener, and authentication failures go to the IssuesPage. Selection
 * actions open pages in the browser.
 */
package com.crashlytics.tools.ide.controller.issues;

import com.crashlytics.api.App;
import com.crashlytics.api.Issue;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.issues.Build;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.app.IssuesPage;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class IssuesController implements RetrieveIssuesWorker.IssueWorkerListener {
    /**
     * 120000 ms, the fixed period between issue polls.
     */
    private static final long POLL_INTERVAL_MS = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
    private static final String FORCE_CRASH_URL = "http://support.crashlytics" +
            ".com/knowledgebase/articles/112848-how-do-i-force-a-crash-using-the-android-sdk-";

    private final IssuesPage _kitsPage;
    private final ScheduledExecutorService _asyncExecutor;
    /**
     * Keyed by event type, so showing a second pane of the same type replaces the earlier
     * listener.
     */
    private final Map<Issue.EventType, IssueListener> _listenersByType = new HashMap<Issue.EventType, IssueListener>();
    private ScheduledFuture<?> _maybeIssuesPollingFuture;

    public IssuesController(ScheduledExecutorService asyncExecutor, IssuesPage kitsPage) {
        _asyncExecutor = asyncExecutor;
        _kitsPage = kitsPage;
    }

    public void issueSelected(Issue issue) {
        try {
            // Any exception from building the URI or opening it is logged rather than thrown to
            // the caller.
            UiUtils.openUrlInBrowser(new URI(issue.getUrl()));
        } catch (Exception e) {
            DeveloperTools.logE("Unable to open issue url for issue " + issue.getTitle(), e);
        }
    }

    public void forceCrashSelected() {
        UiUtils.safeOpenUrlInBrowser(FORCE_CRASH_URL);
    }

    public void onIssuePaneShown(IssueListener issuePane, Issue.EventType type, App app) {
        _listenersByType.put(type, issuePane);

        // Each show restarts the one poll for the given app, so all registered types are then
        // served from that app's results; the first request runs immediately.
        if (_maybeIssuesPollingFuture != null) {
            _maybeIssuesPollingFuture.cancel(false);
            _maybeIssuesPollingFuture = null;
        }

        _maybeIssuesPollingFuture = _asyncExecutor.scheduleAtFixedRate(new RetrieveIssuesWorker(this, app),
                0,
                POLL_INTERVAL_MS,
                TimeUnit.MILLISECONDS);
    }

    public void onIssuePaneHidden(IssueListener issuePane, Issue.EventType type) {
        // Removal goes by type alone, and the issuePane argument is not consulted. The poll stops
        // only once no type is registered.
        _listenersByType.remove(type);

        if (_listenersByType.size() ==0 && _maybeIssuesPollingFuture != null) {
            _maybeIssuesPollingFuture.cancel(false);
            _maybeIssuesPollingFuture = null;
        }
    }

    @Override
    public void onIssuesRetrieved(SortedMap<Build, List<Issue>> issuesByBuild) {
        // Every listener gets the same map, whatever its event type.
        for (Map.Entry<Issue.EventType, IssueListener> listener : _listenersByType.entrySet()) {
            listener.getValue().issuesUpdated(issuesByBuild);
        }
    }

    @Override
    public void onUnauthenticated() {
        _kitsPage.onUnauthenticated();
    }

    public static interface IssueListener {
        public void issuesUpdated(SortedMap<Build, List<Issue>> issuesByBuild);
    }
}
