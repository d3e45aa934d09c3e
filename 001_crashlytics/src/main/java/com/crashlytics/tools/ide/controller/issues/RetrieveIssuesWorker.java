/*
 * Performs one poll of an app's issues and hands them to an IssueWorkerListener on the Swing event
 * thread. The fetched issues are grouped under Build keys made from build and version, and the
 * groups are passed with IMPACT_SORT to FunctionalUtil.sortValues. The result is copied into a
 * TreeMap. An authentication failure is reported through onUnauthenticated instead.
 */
package com.crashlytics.tools.ide.controller.issues;

import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.Issue;
import com.crashlytics.swing.issues.Build;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.util.FunctionalUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

public class RetrieveIssuesWorker implements Runnable {
    private static Comparator<Issue> IMPACT_SORT = new Comparator<Issue>() {
        @Override
        public int compare(Issue i1, Issue i2) {
            // The reversed subtraction puts higher impact first. With i1 at impact 3 and i2 at 5,
            // compare returns 5 - 3 = 2, which is positive, so the issue at 5 sorts ahead.
            return i2.getImpactLevel() - i1.getImpactLevel();
        }
    };

    private static FunctionalUtil.Grouper<Issue, Build> BUILD_GROUP = new FunctionalUtil.Grouper<Issue, Build>() {
        @Override
        public Build group(Issue element) {
            // The group key combines the issue's build and version rather than the build alone.
            return new Build(element.getBuild(), element.getVersion());
        }
    };

    private final App _app;
    private final IssueWorkerListener _listener;

    public RetrieveIssuesWorker(IssueWorkerListener listener, App app) {
        _listener = listener;
        _app = app;
    }

    @Override
    public void run() {
        try {
            DeveloperTools.logD("Performing issues poll request");

            // An IOException is logged and the delivery below is skipped until the next poll.
            // An AuthenticationException also skips the delivery below.
            List<Issue> issues = null;
            try {
                issues = DeveloperTools.getWebApi().getIssues(_app, true);
            } catch (IOException ex) {
                DeveloperTools.logE("Unable to get issues for " + _app.getName(), ex);
                return;
            }

            Map<Build, List<Issue>> items = sortedGroupBy(issues);
            // The TreeMap copy orders builds by Build's natural ordering, giving listeners a
            // SortedMap whatever map type sortedGroupBy returns.
            final SortedMap<Build, List<Issue>> sortedItems = new TreeMap<Build, List<Issue>>(items);
            DeveloperTools.logD("Completed issues retrieval.");

            // The finished map is posted with invokeLater, so onIssuesRetrieved runs on the event
            // thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    _listener.onIssuesRetrieved(sortedItems);
                }
            });
        } catch (AuthenticationException e) {
            // An authentication failure, unlike an IOException, is still reported to the listener
            // on the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    _listener.onUnauthenticated();
                }
            });
        }
    }

    /**
     * Does no I/O; it groups the given issues by Build and applies IMPACT_SORT through
     * FunctionalUtil, so it can be called on any issue collection.
     */
    public static Map<Build, List<Issue>> sortedGroupBy(Collection<Issue> issues) {
        return FunctionalUtil.sortValues(IMPACT_SORT, FunctionalUtil.groupBy(BUILD_GROUP, issues));
    }

    public static interface IssueWorkerListener {
        public void onIssuesRetrieved(SortedMap<Build, List<Issue>> issuesMap);

        public void onUnauthenticated();
    }
}
