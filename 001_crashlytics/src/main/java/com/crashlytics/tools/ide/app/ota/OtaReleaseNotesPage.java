/*
 * Collects release notes for an app release and then distributes that release to testers, as one
 * page of a paged wizard. The constructor builds the header, a label row and a scrollable,
 * editable text area, and prefills any notes passed in. onShow fetches the stored notes on a
 * background thread and posts them to the EDT, but only replaces text the user has not edited.
 * Distribute disables the controls and starts two threads: one runs DoDistributionCallable, which
 * invites testers, sets the notes, updates the release and may upload a file; the other waits on a
 * shared latch and hands the result to DistributionUiFinalizer on the EDT.
 */
package com.crashlytics.tools.ide.app.ota;

import com.crashlytics.api.App;
import com.crashlytics.api.AppRelease;
import com.crashlytics.api.User;
import com.crashlytics.api.DistributionData;
import com.crashlytics.api.WebApi;
import com.crashlytics.api.ota.ReleaseNotes;
import com.crashlytics.swing.AppIconNameLabel;
import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.TransparentTextArea;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.BackButtonAppPage;
import com.crashlytics.util.LabelUpdateCallback;
import com.google.common.base.Optional;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import org.json.simple.JSONObject;

public class OtaReleaseNotesPage extends BackButtonAppPage {
    private static final String OPTIONAL_TEXT = "(optional)";
    private static final String RELEASE_NOTES_TEXT = "RELEASE NOTES";
    private static final Font RELEASE_NOTES_LABEL_FONT = UiUtils.createSystemFont(12, Font.BOLD);
    private static final Font OPTIONAL_LABEL_FONT = UiUtils.createSystemFont(11, Font.PLAIN);
    private static final float TEXT_AREA_FONT_SIZE = 12;

    private final App _app;
    private final AppRelease _appRelease;
    private JTextArea _releaseNotesArea;
    /**
     * Holds the text that code last put into the area. Comparing the area against it tells whether
     * the user has typed since then. It starts as "", so an untouched empty area counts as
     * unedited.
     */
    private String _loadedNotesText = "";
    private JScrollPane _scrollPane;
    private final List<String> _testerIds;
    /**
     * Starts empty and is filled by inviteTester with the ids returned by invite calls. The whole
     * list is then passed to updateRelease.
     */
    private final List<String> _invitationIds;
    private final List<String> _invitationEmails;
    private AppIconNameLabel _appIconNameLabel;
    /**
     * When null, only the testers and notes of an existing release are updated. When set, the file
     * is uploaded after that update succeeds.
     */
    private File _distributionFile;
    private final List<String> _groupIds;
    private final Optional<IdeProject> _project;
    private final User _user;

    public OtaReleaseNotesPage(AppPage backPage, App app, AppRelease appRelease, File distributionFile,
            List<String> testerIDs, List<String> groupIds, List<String> invitationEmails,
            ReleaseNotes releaseNotes, Optional<IdeProject> project, User user) {
        super(backPage,
                OtaReleaseNotesPage.class.getSimpleName(),
                EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON),
                true);
        _app = app;
        _appRelease = appRelease;
        _distributionFile = distributionFile;
        _testerIds = testerIDs;
        _groupIds = groupIds;
        _invitationIds = new ArrayList<String>();
        _invitationEmails = invitationEmails;
        _project = project;
        _user = user;

        // start with an empty icon until the app icon has been loaded
        _appIconNameLabel = new AppIconNameLabel();
        add(_appIconNameLabel);
        _appIconNameLabel.setAppIcon(new ImageIcon());

        // The callback gets the icon label, so the loaded icon can replace the empty placeholder
        // set just above.
        _dataService.getIcon(app, new LabelUpdateCallback(_appIconNameLabel.getAppIconLabel(), 42));
        _appIconNameLabel.setNameText(app.getName());
        _appIconNameLabel.setBundleIDText(app.getBundleIdForDisplay());
        // give the app name label a big offset
        _appIconNameLabel.setLocation(-25, 0);

        final JPanel headerPanel = createHeaderPanel();
        headerPanel.setSize(305, 30);
        headerPanel.setLocation(10, 80);
        add(headerPanel);

        // creates the release notes entry area
        _releaseNotesArea = new TransparentTextArea() ;
        _releaseNotesArea.setFocusable(true);
        _releaseNotesArea.setLineWrap(true);
        _releaseNotesArea.setWrapStyleWord(true);
        _releaseNotesArea.setEditable(true);
        _releaseNotesArea.setSize(_releaseNotesArea.getSize());
        _releaseNotesArea.setFont(_releaseNotesArea.getFont().deriveFont(TEXT_AREA_FONT_SIZE));
        _releaseNotesArea.setBorder(new EmptyBorder(10, 10, 10, 10));
        _releaseNotesArea.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorRemoved(AncestorEvent event) { }

            @Override
            public void ancestorMoved(AncestorEvent event) { }

            @Override
            public void ancestorAdded(AncestorEvent event) {
                // give focus to the text area once the page is shown
                _releaseNotesArea.requestFocusInWindow();
            }
        });

        _scrollPane = new CustomScrollPane(_releaseNotesArea);
        _scrollPane.setEnabled(true);
        _scrollPane.setFocusable(true);
        _scrollPane.setSize(305, 360);
        _scrollPane.setLocation(10, 120);
        _scrollPane.setBackground(Color.BLACK);
        _scrollPane.setOpaque(false);
        _scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(_scrollPane);
        // With null notes the area starts empty and _loadedNotesText stays "". Recording the
        // loaded text here lets the fetch in onShow still replace these prefilled notes.
        if (releaseNotes != null) {
            _releaseNotesArea.setText(releaseNotes.getBody());
            _loadedNotesText = _releaseNotesArea.getText();
        }

        // The next button doubles as the Distribute action. Both buttons are added after the other
        // components.
        getNextButton().setText("Distribute");
        add(getBackButton());
        add(getNextButton());
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }

    @Override
    protected void onShow() {
        super.onShow();

        // do this off the EDT, it's an API call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ReleaseNotes releaseNotes = fetchReleaseNotes();
                // A null result also covers a failed fetch, because fetchReleaseNotes logs the
                // exception and returns null.
                if (releaseNotes == null) {
                    DeveloperTools.logD("No release notes found for " + _appRelease);
                } else {
                    DeveloperTools.logD("Found release notes for " + _appRelease);

                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // Swing components may only be touched on the EDT, so the fetched body
                            // is posted back there. Notes the user has edited are kept.
                            if (_releaseNotesArea.getText().equals(_loadedNotesText)) {
                                _releaseNotesArea.setText(releaseNotes.getBody());
                                _loadedNotesText = _releaseNotesArea.getText();
                            }
                        }
                    });
                }
            }
        }, "Release Notes Fetcher").start();
    }

    @Override
    protected void onClickNext() {
        // Disables Next, Back and the text area so the notes cannot change and Distribute cannot
        // be clicked again while the threads run. DistributionUiFinalizer re-enables them on every
        // outcome.
        setUiEnabled(false);

        final String releaseNotes = _releaseNotesArea.getText();
        // TODO - determine how to make this work with rich text.
        final String format = "text";

        // Notes are always sent as plain text. An empty area sends an empty body.
        ReleaseNotes rNotes = new ReleaseNotes(format, releaseNotes);

        // The latch has a count of one. The callable counts it down in its finally block, so the
        // waiting thread wakes even if the distribution throws.
        final CountDownLatch completionLatch = new CountDownLatch(1);
        final FutureTask<Boolean> completionTask = new FutureTask<Boolean>(
                new DoDistributionCallable(rNotes, completionLatch));
        // The worker runs the distribution itself. The second thread only waits, so the UI is
        // restored even when the worker hangs.
        new Thread(completionTask, "Crashlytics Distribution Creator").start();

        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean completedSuccessfully = false;

                try {
                    // first wait for completion.
                    final boolean completed = completionLatch.await(20, TimeUnit.MINUTES);
                    // then get the success status of the update.
                    final boolean success = completed && completionTask.get();
                    DeveloperTools.logD("completed: " + completed + " success: " + success);

                    completedSuccessfully = completed && success;

                    // short pause before finishing the update and showing the next page
                    Thread.sleep(1000);
                } catch (Exception e) {
                    DeveloperTools.logE("Crashlytics was not able to create or update the distribution.", e);
                } finally {
                    // Posting from finally guarantees that the finalizer runs on the EDT on every
                    // path, including timeouts and exceptions.
                    SwingUtilities.invokeLater(new DistributionUiFinalizer(completedSuccessfully));
                }
            }
        }, "Crashlytics Distribution Completer").start();
    }

    /**
     * The release is identified by the organization's API key plus its package name, instance
     * identifier, display version and build version. Any exception is logged and turned into a
     * null result.
     */
    private ReleaseNotes fetchReleaseNotes() {
        ReleaseNotes releaseNotes = null;

        try {
            String apiKey = _app.getOrganization().getApiKey();
            releaseNotes =
                    DeveloperTools.getWebApi().getReleaseNotes(apiKey, _appRelease.packageName, _appRelease.instanceIdentifier, _appRelease.displayVersion, _appRelease.buildVersion);
        } catch (Exception e) {
            DeveloperTools.logE("Crashlytics failed to fetch release notes for " + _appRelease, e);
        }

        return releaseNotes;
    }

    /**
     * Builds a transparent horizontal box holding a bold title label, a 10-pixel strut and a
     * smaller secondary-colored label, so the page background shows through.
     */
    private JPanel createHeaderPanel() {
        JLabel releaseNotesLabel = new JLabel(RELEASE_NOTES_TEXT);
        releaseNotesLabel.setForeground(UiUtils.COLOR_TEXT_PRIMARY);
        releaseNotesLabel.setFont(RELEASE_NOTES_LABEL_FONT);

        JLabel optionalLabel = new JLabel(OPTIONAL_TEXT);
        optionalLabel.setForeground(UiUtils.COLOR_TEXT_SECONDARY);
        optionalLabel.setFont(OPTIONAL_LABEL_FONT);

        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
        labelPanel.setOpaque(false);
        labelPanel.add(releaseNotesLabel);
        labelPanel.add(Box.createHorizontalStrut(10));
        labelPanel.add(optionalLabel);

        return labelPanel;
    }

    /**
     * Toggles the navigation buttons and the notes area together, so they are always locked and
     * unlocked as one unit.
     */
    private void setUiEnabled(boolean enabled) {
        setNextEnabled(enabled);
        setBackEnabled(enabled);
        _releaseNotesArea.setEnabled(enabled);
    }

    /**
     * The constructor runs on the thread that calls onClickNext and captures the API key, package
     * name and WebApi there. call() then runs on the worker thread, and each step after the notes
     * runs only if the previous step succeeded.
     */
    private class DoDistributionCallable implements Callable<Boolean> {
        private final ReleaseNotes _releaseNotes;
        private final String _apiKey;
        private final String _appPackageName;
        private final WebApi _webApi;
        private final CountDownLatch _completedLatch;

        public DoDistributionCallable(ReleaseNotes releaseNotes, CountDownLatch completedLatch) {
            _apiKey = _app.getOrganization().getApiKey();
            _appPackageName = _appRelease.packageName;
            _webApi = DeveloperTools.getWebApi();
            _releaseNotes = releaseNotes;
            _completedLatch = completedLatch;
        }

        @Override
        public Boolean call() throws Exception {
            boolean success = false;

            try {
                // Invites go out only while no ids have been collected. If a failed attempt
                // already stored ids, a retry reuses them instead of inviting the same emails
                // again.
                if (_invitationIds.isEmpty()) {
                    for (String email : _invitationEmails) {
                        inviteTester(email);
                    }
                }

                // A failed invitation does not stop the run. inviteTester swallows its exception,
                // and the only effect is one id fewer in _invitationIds.
                success =
                        _webApi.setReleaseNotes(_apiKey, _appPackageName, _appRelease.instanceIdentifier, _appRelease.displayVersion, _appRelease.buildVersion, _releaseNotes);

                if (success) {
                    DeveloperTools.logD("Adding invitations " + _invitationIds + " and testers: " + _testerIds + " (groups " + _groupIds + ") to " + _appRelease.appName);
                    // Notifications come from exactly one call. With no file, updateRelease sends
                    // them. With a file, updateRelease gets false here and
                    // uploadDistribution(true) sends them instead.
                    boolean sendNotifications = _distributionFile == null;
                    success =
                            _webApi.updateRelease(_apiKey, _appPackageName, _appRelease.instanceIdentifier, _appRelease.displayVersion, _appRelease.buildVersion, _testerIds, _invitationIds, sendNotifications);
                }

                if (success && _distributionFile != null) {
                    success = uploadDistribution(true);
                }

                DeveloperTools.logD("Distribution success: " + success);
            } catch (Exception e) {
                DeveloperTools.logE("Crashlytics failed to create a distribution.", e);
                success = false;
            } finally {
                DeveloperTools.logD("Signalling distribution completion.");
                // Counting down in finally releases the waiting thread whether call() returns
                // normally or catches an exception. The returned value reaches that thread through
                // completionTask.get().
                _completedLatch.countDown();
            }

            return success;
        }

        /**
         * Catches Throwable, not just Exception, so any failure during upload becomes a false
         * result instead of escaping call().
         */
        private boolean uploadDistribution(boolean sendNotifications) {
            boolean success = false;

            try {
                if (_appRelease == null) {
                    throw new IllegalArgumentException("File is not an APK file with the Crashlytics SDK properly onboarded.");
                }

                DeveloperTools.logD("Uploading " + _distributionFile.getAbsolutePath() + " with metadata: "
                        + _appRelease);
                DeveloperTools.logD("Instance identifier is: " + _appRelease.instanceIdentifier);

                // The timestamp is in whole seconds. For example, 1234567 ms divided by 1000 gives
                // 1234.
                DistributionData distributionData = new DistributionData(_distributionFile, System.currentTimeMillis()/1000);
                // Unlike the other calls, the upload also sends the organization's build secret,
                // along with the full AppRelease and the file data.
                success = DeveloperTools.getWebApi().createDistribution(_apiKey,
                        _app.getOrganization().getBuildSecret(), _appRelease, distributionData, sendNotifications);
                DeveloperTools.logD("Distribution upload success: " + success);
            } catch (Throwable e) {
                DeveloperTools.logE("Crashlytics failed to upload an app distribution.", e);
                success = false;
            }

            return success;
        }

        /**
         * A null response adds nothing. A response without an "id" field adds the string "null",
         * because String.valueOf turns a null object into that text.
         */
        private void inviteTester(String email) {
            try {
                JSONObject inviteJson = _webApi.inviteTester(_apiKey, _appPackageName, email, "");

                if (inviteJson != null) {
                    _invitationIds.add(String.valueOf(inviteJson.get("id")));
                }
            } catch (Exception e) {
                DeveloperTools.logE("Crashlytics failed to invite a tester.", e);
            }
        }
    }

    /**
     * Runs on the EDT and re-enables the controls before either page change. On success it moves
     * to a new status page with a flip; otherwise it re-shows this page with a shake, keeping the
     * typed notes so the user can retry.
     */
    class DistributionUiFinalizer implements Runnable {
        private boolean _success;

        public DistributionUiFinalizer(boolean success) {
            _success = success;
        }

        @Override
        public void run() {
            DeveloperTools.logD("Success: " + _success);

            setUiEnabled(true);

            if (_success) {
                OtaDistributionStatusPage distributionStatusPage =
                        new OtaDistributionStatusPage(null, getCrashlyticsWindow(), _app, _appRelease, _project, _user);
                showPage(distributionStatusPage, AnimationType.FLIP, AnimationDirection.NORMAL);
            } else {
                showPage(OtaReleaseNotesPage.this, AnimationType.SHAKE, AnimationDirection.NORMAL);
            }
        }
    }
}
