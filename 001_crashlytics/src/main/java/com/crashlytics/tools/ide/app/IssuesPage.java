/*
 * Builds a Swing page that shows an app's fatal and non-fatal issue lists and, when the app's
 * organization has beta distribution enabled, a distribution pane, switched by navigation toggle
 * buttons over a fading card panel. A single-threaded scheduled executor is shared by the issues
 * controller, the beta controller and the periodic enrollment check, and dispose shuts it down.
 * Page visibility changes fan out to every pane through paneShown and paneHidden, and paneShown
 * does nothing until an app is selected. Picking an app in the animated selector updates the
 * project, build resources and header, and rebuilds the whole page when the beta tab no longer
 * matches the organization's enrollment.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.App;
import com.crashlytics.api.AppRelease;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.GoogleAnalyticsScreenView;
import com.crashlytics.api.Issue;
import com.crashlytics.api.User;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.api.storage.preferences.Preferences;
import com.crashlytics.swing.AppIconNameLabel;
import com.crashlytics.swing.AppSelectorPanel;
import com.crashlytics.swing.FadingCardPanel;
import com.crashlytics.swing.FileChooser;
import com.crashlytics.swing.GravatarImageLabel;
import com.crashlytics.swing.KitsNavigationButton;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.MigBoxLayout;
import com.crashlytics.swing.NavigationButtonsPanel;
import com.crashlytics.swing.NavigationToggleButton;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.UndecoratedButton;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.StageableReleaseNotes;
import com.crashlytics.tools.android.project.AndroidBuildHandler;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.ide.app.ota.OtaDistributionStatusPage;
import com.crashlytics.tools.ide.app.ota.OtaPeoplePage;
import com.crashlytics.tools.ide.controller.beta.BetaController;
import com.crashlytics.tools.ide.controller.beta.RetrieveBetaEnrollmentWorker;
import com.crashlytics.tools.ide.controller.issues.IssuesController;
import com.crashlytics.util.LabelUpdateCallback;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.jdesktop.core.animation.timing.Animator;

/**
 * Acts as the listener for the AppSelectorPanel it builds, so app choices come back through
 * onAppSelected and onNewAppRequested. It also listens to the RetrieveBetaEnrollmentWorker that
 * paneShown submits, which reports back through onBetaEnrollmentChanged or
 * onBetaEnrollmentChangeFailed.
 */
public class IssuesPage extends AppPage implements AppSelectorPanel.AppSelectorPanelListener, RetrieveBetaEnrollmentWorker.BetaEnrollmentListener
{

    //-------------------------------
    // Public Constants
    //-------------------------------

    public static final String KITS = "Kits";
    /**
     * Page identifier handed to the AppPage constructor.
     */
    public static final String ID = "IssueSelection";

    //-------------------------------
    // Private Constants
    //-------------------------------

    private static final ImageIcon CONTROL_REL_NOTES_CORNER = Resources.createIcon("resources/controls/control.button.curl.inactive.png");
    private static final ImageIcon CONTROL_APP_ARROW_ACTIVE = Resources.createIcon("resources/controls/control.app.arrow.active.png");
    private static final ImageIcon CONTROL_APP_ARROW_HOVER = Resources.createIcon("resources/controls/control.app.arrow.hover.png");
    private static final ImageIcon CONTROL_APP_ARROW_INACTIVE = Resources.createIcon("resources/controls/control.app.arrow.inactive.png");
    private static final BufferedImage IMG_ISSUE = Resources.createImage("resources/images/image.issue-item.active.png");

    private static final Icon ICON_NAV_DISTRIBUTION_NORMAL = Resources.createIcon("resources/controls/control.button.nav.distribution.inactive.png");
    private static final Icon ICON_NAV_DISTRIBUTION_ACTIVE = Resources.createIcon("resources/controls/control.button.nav.distribution.active.png");
    private static final Icon ICON_NAV_NON_FATAL_NORMAL = Resources.createIcon("resources/controls/control.button.nav.issues.inactive.png");
    private static final Icon ICON_NAV_NON_FATAL_ACTIVE = Resources.createIcon("resources/controls/control.button.nav.issues.active.png");
    private static final Icon ICON_NAV_FATAL_NORMAL = Resources.createIcon("resources/controls/control.button.nav.fatal.inactive.png");
    private static final Icon ICON_NAV_FATAL_ACTIVE = Resources.createIcon("resources/controls/control.button.nav.fatal.active.png");
    private static final Icon ICON_NAV_KIT_KITS_NORMAL = Resources.createIcon("resources/controls/control.button.nav.kit.kits.inactive.png");
    private static final Icon ICON_NAV_KIT_KITS_ACTIVE = Resources.createIcon("resources/controls/control.button.nav.kit.kits.active.png");

    /**
     * Preference key passed to FileChooser together with the app's loaded preferences when an APK
     * is picked for upload.
     */
    private static final String APK_UPLOAD_PREF_KEY = "APK_UPLOAD_SELECTED_FILE";

    private static final int OFFSET_Y_IMG_ISSUE = 4;

    /**
     * Height is the issue image offset plus the image height plus 2; for an image 40 pixels tall
     * that gives 4 + 40 + 2 = 46, starting 76 pixels down and spanning the full app background
     * width.
     */
    private static final Rectangle MENU_BOUNDS = new Rectangle(0, 76, AppWindow.APP_BACKGROUND.getWidth(),
            OFFSET_Y_IMG_ISSUE + IMG_ISSUE.getHeight() + 2);

    private static final int PADDING_X = 10;
    
    /**
     * Size given to NavigationButtonsPanel for each navigation button.
     */
    private static final Dimension NAV_BUTTON_DIM = new Dimension(48, 36);

    /**
     * Alpha 0xC8 is 200 of 255, so the black is about 78% opaque; the gray below uses 0x32, which
     * is 50 of 255, about 20% opaque.
     */
    private static final Color COLOR_MENU_BLACK = UiUtils.alphaColor(Color.BLACK, 0xC8);
    private static final Color COLOR_MENU_GRAY = UiUtils.alphaColor(Color.GRAY, 0x32);

    //-------------------------------
    // Instance Variables
    //-------------------------------

    private final ScheduledExecutorService _pollingExecutor;

    private final User _user;
    private final IssuesPane _fatalPane;
    private final IssuesPane _nonFatalPane;
    /**
     * Decided once in the constructor and never changed afterwards, so a change in beta enrollment
     * can only show up in the UI by building a new page through redisplayPage.
     */
    private final Optional<BetaPane> _betaPane;
    private final IssuesController _issuesController;
    private final BetaController _betaController;

    private final AnimationPanel _appSelectorAnimationPanel;
    private final JButton _switchAppButton;

    /**
     * Absent until an app is chosen; while absent, onShow opens the app selector and paneShown
     * skips all pane work.
     */
    private Optional<App> _optionalApp = Optional.absent();
    /**
     * Replaced with the IDE's project for the app each time onAppSelected runs, so it always
     * follows the current app.
     */
    private Optional<IdeProject> _optionalProject;

    private AndroidIde<IdeProject> _ide;
    private AppIconNameLabel _appIconNameLabel;
    private JLabel _userNameLabel;
    private JLabel _orgNameLabel;
    private FadingCardPanel _issueCardContainer;
    private JPanel _mainContentPanel;
    private JToggleButton _distrosNavButton;
    /**
     * Records the state the selector is animating toward, not the state currently on screen;
     * toggleAppSelector flips it before the animation starts.
     */
    private boolean _showingAppSelector = false;
    /**
     * Holds the dialog's own glass pane while a drop UI has replaced it, and is null otherwise, so
     * the original can be put back.
     */
    private Component _savedGlassPane;

    /**
     * Two minutes, which is 120,000 milliseconds, between beta enrollment checks.
     */
    private static final long ENROLLMENTS_CHECK_DELAY = TimeUnit.MILLISECONDS.convert(2L, TimeUnit.MINUTES);
    /**
     * Starting at zero means the first paneShown with an app always triggers a check, because the
     * current time minus 120,000 is far above zero.
     */
    private long _lastEnrollmentsCheckTimeMillis = 0;

    //-------------------------------
    // Public Methods
    //-------------------------------

    public static IssuesPage createIssuePage(final AppWindow shell, final Optional<App> optionalApp,
            final Optional<IdeProject> project, final User user)
    {
        // Opens on the crash card; the navigation button with the same identifier is the one shown
        // as selected.
        return new IssuesPage(shell, optionalApp, project, user, Issue.EventType.CRASH.name);
    }

    public static IssuesPage createDistributionPage(final AppWindow shell, final Optional<App> optionalApp,
            final Optional<IdeProject> project, final User user)
    {
        // This identifier has to match the one makeNavigationPanel gives the distributions toggle
        // button, or no button is selected at start.
        return new IssuesPage(shell, optionalApp, project, user, "DISTRIBUTIONS");
    }

    //-------------------------------
    // Constructor
    //-------------------------------

    private IssuesPage(AppWindow shell,  final Optional<App> optionalApp,
            final Optional<IdeProject> project, final User user, final String initialLayout)
    {
        // No PageConfig flags are set for this page.
        super(shell, ID, EnumSet.noneOf(PageConfig.class));
        // A single thread, so controller polling and enrollment checks never run at the same time;
        // dispose must shut it down.
        _pollingExecutor = Executors.newSingleThreadScheduledExecutor();
        _ide = shell.getIde();
        _optionalApp = optionalApp;
        _optionalProject = project;
        _user = user;

        // create menu
        _switchAppButton = new UndecoratedButton(CONTROL_APP_ARROW_INACTIVE);
        _switchAppButton.setPressedIcon(CONTROL_APP_ARROW_ACTIVE);
        _switchAppButton.setDisabledIcon(CONTROL_APP_ARROW_INACTIVE);
        _switchAppButton.setRolloverIcon(CONTROL_APP_ARROW_HOVER);
        // The arrow button opens or closes the app selector; it is disabled while the transition
        // animates.
        _switchAppButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                toggleAppSelector();
            }
        });

        // create app info
        _appIconNameLabel = new AppIconNameLabel();

        // Top row: switch-app arrow on the left and app icon, name and bundle id filling the rest.
        JPanel topPanel = LayoutUtil.createTransparentPanel(new BorderLayout(PADDING_X, 0));
        topPanel.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        topPanel.add(_switchAppButton, BorderLayout.WEST);
        topPanel.add(_appIconNameLabel, BorderLayout.CENTER);

        // create issue panels
        _issueCardContainer = new FadingCardPanel();

        // Both issue panes share this one controller and, through it, the page's polling executor.
        _issuesController = new IssuesController(_pollingExecutor, this);
        _fatalPane = new IssuesPane(Issue.EventType.CRASH, _issuesController);
        _fatalPane.addTo(_issueCardContainer);

        // The fatal and non-fatal panes register their cards in the same container, so the
        // navigation buttons can switch between them by identifier.
        _nonFatalPane = new IssuesPane(Issue.EventType.NONFATAL, _issuesController);
        _nonFatalPane.addTo(_issueCardContainer);

        // only show the beta tab if the org supports it
        _betaController = new BetaController(_pollingExecutor, this);
        // Taken from the app passed in, so with no app there is no beta tab even if the user's
        // organization supports it.
        final boolean betaEnabled = isBetaDistibutionEnabled(optionalApp);
        if (betaEnabled) {
            _betaPane = Optional.of(new BetaPane(_betaController, optionalApp.get()));
            // The beta pane receives the page itself as well as the card container.
            _betaPane.get().addTo(this , _issueCardContainer);
        } else {
            _betaPane = Optional.absent();
        }

        // initialize the card layout
        _issueCardContainer.showWithoutAnimation(initialLayout);

        // create navigation panel
        JPanel navButtonsPanel = makeNavigationPanel(betaEnabled, initialLayout);

        _mainContentPanel = LayoutUtil.createTransparentPanel(new BorderLayout());
        _mainContentPanel.add(navButtonsPanel, BorderLayout.NORTH);
        _mainContentPanel.add(_issueCardContainer, BorderLayout.CENTER);

        // Wraps the main content so the app selector can be animated in over it and then swapped
        // back out.
        _appSelectorAnimationPanel = new AnimationPanel(_mainContentPanel);

        // create gravatar
        final int imageSize = 30;
        final Dimension gravatarSize = new Dimension(imageSize, imageSize);
        // Avatar looked up from the user's email at 30 by 30 pixels.
        final GravatarImageLabel gravatar = new GravatarImageLabel(user.getEmail(), imageSize);
        gravatar.setPreferredSize(gravatarSize);
    	final JPanel gravatarPanel = LayoutUtil.createTransparentPanel(new BorderLayout());
    	gravatarPanel.add(gravatar, BorderLayout.CENTER);
        gravatarPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));

        // create user name / org name info and bottom panel
        _userNameLabel = UiUtils.createPlaintextLabel(user.getName());
        _userNameLabel.setFont(UiConstants.FONT_ISSUE_SUBTITLE);
        _userNameLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);

        _orgNameLabel = UiUtils.createPlaintextLabel("");
        _orgNameLabel.setFont(UiConstants.FONT_ISSUE_SUBTITLE);
        _orgNameLabel.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
        // Filled here only when an app is present; updateAppHeader at the end of the constructor
        // sets the same text again.
        if (_optionalApp.isPresent()) { _orgNameLabel.setText(_optionalApp.get().getOrganization().getName()); }

        final JPanel userOrgPanel = LayoutUtil.createTransparentPanel();
        userOrgPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 10));
        userOrgPanel.setLayout(MigBoxLayout.createYAxisLayout());
        userOrgPanel.add(LayoutUtil.createVerticalSpacer(), MigBoxLayout.FLEXIBLE);
        userOrgPanel.add(_userNameLabel, MigBoxLayout.FIX_Y);
        userOrgPanel.add(Box.createVerticalStrut(2), MigBoxLayout.FIX_Y);
        userOrgPanel.add(_orgNameLabel, MigBoxLayout.FIX_Y);
        userOrgPanel.add(LayoutUtil.createVerticalSpacer(), MigBoxLayout.FLEXIBLE);

        // show release notes on corner button press.
        JLabel relNotesCorner = new JLabel(CONTROL_REL_NOTES_CORNER);
        // Pressing the curled corner opens the kit and plugin release notes.
        relNotesCorner.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // Returns to this same page instance, so leaving the release notes comes back to
                // the current page and its panes instead of a new page.
                AppPageProvider thisPageProvider = new AppPageProvider() {
                    @Override
                    public void requestTransition(AppWindow window, AppPage currentPage, PageTransitionHandler pageHandler) {
                        pageHandler.transition(IssuesPage.this);
                    }
                };
                StageableReleaseNotes releaseNotes = getCrashlyticsWindow().getIde().getReleaseNotesManager().getKitAndPluginReleaseNotes();
                showPage(new ReleaseNotesPage(getCrashlyticsWindow(), thisPageProvider, releaseNotes, getCrashlyticsWindow().getController().getLicensesPageProvider()), AnimationType.CROSS_FADE, AnimationDirection.NORMAL);
                // Panes are told they are hidden so their work pauses while the release notes page
                // is up.
                paneHidden();
            }
        });
        JPanel releaseNotesCorner = LayoutUtil.createTransparentPanel(new BorderLayout());
        releaseNotesCorner.add(relNotesCorner, BorderLayout.SOUTH);

        JPanel bottomPanel = LayoutUtil.createTransparentPanel(new BorderLayout(PADDING_X, 0));
        bottomPanel.add(gravatarPanel, BorderLayout.WEST);
        bottomPanel.add(userOrgPanel, BorderLayout.CENTER);
        bottomPanel.add(releaseNotesCorner, BorderLayout.EAST);

        // create main panel
        setLayout(new BorderLayout());
        add(topPanel, BorderLayout.NORTH);
        add(_appSelectorAnimationPanel, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);

        // Fills the header from the initial app, or with placeholder values when there is none.
        updateAppHeader();
    }

    @Override
    public boolean isInterruptable()
    {
        // Always reports that this page can be interrupted.
        return true;
    }

    @Override
    protected void onShow()
    {
        super.onShow();

        // Deferred to the Swing event thread after the base onShow runs. With no app, the selector
        // opens first, and paneShown then does nothing until an app is picked.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                if (!_optionalApp.isPresent())
                {
                    DeveloperTools.logD("No app selected, showing app selector.");
                    showAppSelector();
                }

                paneShown();
            }
        });

    }

    private void showAppSelector()
    {
        // Only opens the selector; if it is already open or opening, nothing happens, so this
        // never closes it.
        if (!_showingAppSelector)
        {
            toggleAppSelector();
        }
    }

    @Override
    public void onHide()
    {
        super.onHide();
        // Stops pane work whenever the page is hidden.
        paneHidden();
    }

    @Override
    protected void dispose() {
        // Panes are disposed before the executor is shut down; after shutdown the executor accepts
        // no new tasks.
        for (AppPane pane : getPanes()) {
            pane.dispose();
        }
        _pollingExecutor.shutdown();
        super.dispose();
    }

    private void toggleAppSelector()
    {
        toggleAppSelector(AnimationPanel.NULL_LISTENER);
    }
    
    /**
     * When closing, the main content is shown again. When opening, the app list is fetched from
     * the web API on the calling thread and an AppSelectorPanel is built from it. On an
     * authentication failure the login page is shown instead, and neither the selector state nor
     * the animation changes.
     */
    private void toggleAppSelector(final AnimationListener animationListener)
    {
        JComponent toShow;
        if (_showingAppSelector)
        {
            toShow = _mainContentPanel;
        } else
        {
            List<App> apps = null;
            try
            {
                apps = DeveloperTools.getWebApi().getApps(false);
            } catch (IOException e)
            {
                DeveloperTools.logW("Crashlytics was unable to read apps", e);
            } catch (AuthenticationException e)
            {
                DeveloperTools.logW("Crashlytics authentication failed.", e);
                showLoginPage(getCrashlyticsWindow().getController().onIssuesPageRequested(_optionalProject));
                return;
            }
            // After an IOException the list is still null, so an empty list is used and the
            // selector still opens with no apps.
            apps = Optional.fromNullable(apps).or(new LinkedList<App>());
            toShow = new AppSelectorPanel(apps, _dataService, this);
        }

        // Opening plays the uncover-downward animation forward and closing plays it backward, each
        // over 500 milliseconds.
        AnimationRequest request = new AnimationRequest.Builder(toShow).animation(
                UncoverDownwardTransitionAnimation.getInstance()).startDirection(
                _showingAppSelector ? Animator.Direction.BACKWARD : Animator.Direction.FORWARD).duration(500,
                TimeUnit.MILLISECONDS).build();

        // Flipped before the transition, so the field already reflects the target state while the
        // animation runs.
        _showingAppSelector = !_showingAppSelector;
        _appSelectorAnimationPanel.performTransition(request, new AnimationListener()
        {
            @Override
            public void onAnimationStarted()
            {
                // The arrow is disabled for the length of the animation so a second toggle cannot
                // start over a running one; the caller's listener is then told as well.
                _switchAppButton.setEnabled(false);
                animationListener.onAnimationStarted();
            }

            @Override
            public void onAnimationEnded()
            {
                _switchAppButton.setEnabled(true);
                animationListener.onAnimationEnded();
            }
        });
    }

    @Override
    public void onAppSelected(final App app)
    {
        // Reached from the selector both when the app changes and when the same app is picked
        // again.
        final Optional<App> newAppOption = Optional.of(app);

        // Whether changing apps, or just reloading the current app, this is always true
        paneHidden();

        DeveloperTools.logD("Proceeding with normal app change.");

        _optionalApp = newAppOption;
        DeveloperTools.logD("Set app - member var: " + _optionalApp + ", input: " + app);
        // The IDE project is looked up again for the new app and may be absent.
        _optionalProject = _ide.getProject(app);

        AnimationListener animationListener = AnimationPanel.NULL_LISTENER;
        // If the beta tab's presence no longer matches the new app's organization, the whole page
        // is rebuilt once the selector has finished closing.
        if (!betaUiMatchesCurrentEnrollment(app)) {
            DeveloperTools.logD("Beta UI does not match current enrollment state. Redisplaying page.");
            animationListener = new AnimationAdapter() {
                @Override
                public void onAnimationEnded() {
                    redisplayPage(app);
                }
            };
        }

        // toggle out selector
        toggleAppSelector(animationListener);

        // update build resources, if required
        updateBuildResourcesFor(_ide, _optionalProject);

        // Restart controllers to update with this app.
        if (isVisible())
        {
            // Panes restart with the new app only if the page is on screen; this can also submit
            // an enrollment check if the two-minute interval has passed.
            paneShown();
        }

        // Header is refreshed last, after _optionalApp already holds the new app.
        updateAppHeader();
    }

    /**
     * Does nothing without a project. Build resources are updated only when an Android project can
     * be created, its API key is not null or empty, and a build handler exists. Any exception is
     * logged under the package name, or "MISSING" if it fails before the name is read.
     */
    private void updateBuildResourcesFor(AndroidIde<IdeProject> ide, Optional<IdeProject> ideProjectOption) {
        if (!ideProjectOption.isPresent()) return;

        String projectName = "MISSING";
        try {
            IdeProject ideProject = ideProjectOption.get();
            AndroidProject androidProject = _ide.createAndroidProject(ideProject);

            if (androidProject != null) {
                projectName = androidProject.getPackageName();
                if (!Strings.isNullOrEmpty(androidProject.getApiKey())) {
                    AndroidBuildHandler buildHandler = ide.getBuildHandler(androidProject);
                    if (buildHandler != null) {
                        buildHandler.updateBuildResources();
                        DeveloperTools.logD("Updated build resources for: " + projectName);
                    } else {
                        DeveloperTools.logD("No build handler available for: " + projectName);
                    }
                } else {
                    DeveloperTools.logD("Project API key was null or blank");
                }
            }
        } catch (Exception e) {
            DeveloperTools.logE("Failed to update build resources for: " + projectName, e);
        }
    }
    
    /**
     * Determines if the presence of the beta tab / pane matches the organization's current beta enrollment.
     */
    private boolean betaUiMatchesCurrentEnrollment(App app) {
        // For example, a page built with a beta pane for an organization that has since lost beta
        // distribution gives true == false, which is false, and onAppSelected then rebuilds the
        // page.
        return _betaPane.isPresent() == app.getOrganization().isBetaDistibutionEnabled();
    }

    private void updateAppHeader()
    {
        // With no app, the header shows a blank icon, the default app name, "com.example" as the
        // bundle id and an empty organization name.
        if (!_optionalApp.isPresent())
        {
            _appIconNameLabel.setAppIcon(new ImageIcon());
            _appIconNameLabel.setNameText(TextResource.AppIconNameLabel_defaultAppName);
            _appIconNameLabel.setBundleIDText("com.example");
            _orgNameLabel.setText("");
        } else
        {
            // The icon is cleared first and, when the app has an icon URL, loaded through the data
            // service into the icon label with the value 42 passed to the callback; without a URL
            // it stays blank.
            _appIconNameLabel.setAppIcon(new ImageIcon());
            Optional<URL> icon = _optionalApp.get().getIconUrl();
            if (icon.isPresent())
            {
                getDataService().getIcon(icon.get(), new LabelUpdateCallback(_appIconNameLabel.getAppIconLabel(), 42));
            }
            _appIconNameLabel.setNameText(_optionalApp.get().getName());
            _appIconNameLabel.setBundleIDText(_optionalApp.get().getBundleIdForDisplay());
            _orgNameLabel.setText(_optionalApp.get().getOrganization().getName());
        }
    }

    @Override
    public void onNewAppRequested()
    {
        // Creating a new app goes to kit selection with a cross-fade and no project, unlike the
        // Kits button, which passes the current project.
        getCrashlyticsWindow().getController().onKitSelectionRequested(this,
                this.getTransitionHandler(AnimationType.CROSS_FADE, AnimationDirection.NORMAL), Optional.<IdeProject>absent());
    }

    @Override
    public GoogleAnalyticsScreenView.Builder createScreenViewBuilder()
    {
        // The organization id is added to the screen view only when an app is selected.
        GoogleAnalyticsScreenView.Builder builder = super.createScreenViewBuilder();
        if (_optionalApp.isPresent()) {
            builder.organizationId(_optionalApp.get().getOrganization().getId());
        }
        return builder;
    }

    //-------------------------------
    // Private Methods
    //-------------------------------

    private JPanel makeNavigationPanel(boolean distributionsEnabled, String selectedButtonIdentifier)
    {
    	// Buttons go in this order: fatal, non-fatal, then distributions when enabled.
    	List<JToggleButton> buttons = Lists.newArrayList();

        JToggleButton fatal = createNavToggleButton(Issue.EventType.CRASH.name, getDisplayName(Issue.EventType.CRASH.name),
                ICON_NAV_FATAL_NORMAL, ICON_NAV_FATAL_ACTIVE, selectedButtonIdentifier);
        JToggleButton nonFatal = createNavToggleButton(Issue.EventType.NONFATAL.name, getDisplayName(Issue.EventType.NONFATAL.name),
                ICON_NAV_NON_FATAL_NORMAL, ICON_NAV_NON_FATAL_ACTIVE, selectedButtonIdentifier);
        // The Kits button is always created and opens kit selection for the current project; it is
        // not one of the card toggles.
        Optional<JButton> kitsButton = Optional.of(createKitsNavButton(KITS, ICON_NAV_KIT_KITS_NORMAL, new AbstractAction()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                getCrashlyticsWindow().getController().onKitSelectionRequested(IssuesPage.this, getTransitionHandler(), _optionalProject);
            }
        }));
        
        buttons.add(fatal);
        buttons.add(nonFatal);
        if (distributionsEnabled) {
            // Assigned only when distributions are enabled, so it stays null for pages built
            // without the beta tab.
            _distrosNavButton = createNavToggleButton("DISTRIBUTIONS",
                    getDisplayName("DISTRIBUTIONS"),
                    ICON_NAV_DISTRIBUTION_NORMAL, ICON_NAV_DISTRIBUTION_ACTIVE, selectedButtonIdentifier);
            buttons.add(_distrosNavButton);
        }
        
        JPanel navButtonsPanel = new NavigationButtonsPanel(NAV_BUTTON_DIM, kitsButton, buttons.toArray(new JToggleButton[buttons.size()]));
    	navButtonsPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, UiConstants.APP_TABLE_GRID_COLOR));
    	navButtonsPanel.setOpaque(true);
    	navButtonsPanel.setBackground(UiConstants.COLOR_TABLE_HEADER_BACKGROUND);

        return navButtonsPanel;
    }

    private void redisplayPage(App app) {
        // Builds a fresh page that opens on the crash card for the given app; the new page decides
        // again from the app's organization whether to include the beta tab.
        showPage(createIssuePage(getCrashlyticsWindow(), Optional.fromNullable(app), _optionalProject, _user),
                AppPage.AnimationType.CROSS_FADE, AppPage.AnimationDirection.NORMAL);
    }

    private static String getDisplayName(String identifier)
    {
        // Capitalizes the first character and lower-cases the rest, so "DISTRIBUTIONS" becomes
        // "Distributions"; strings shorter than two characters, including the empty string, are
        // returned unchanged.
        return identifier.length() < 2 ? identifier : identifier.substring(0, 1).toUpperCase() + identifier.substring(1).toLowerCase();
    }

    private JToggleButton createNavToggleButton(final String identifier, String displayName,
            Icon normalIcon, Icon selectedIcon, String selectedButtonIdentifier)
    {
        NavigationToggleButton button = new NavigationToggleButton(new AbstractAction(null)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Each button shows the card whose identifier matches its own, so identifiers must
                // equal the card names the panes register.
                _issueCardContainer.show(identifier);
            }
        });
        button.setIcon(normalIcon);
        button.setSelectedIcon(selectedIcon);
        // A button starts selected only if its identifier equals the page's initial layout.
        button.setSelected(selectedButtonIdentifier.equals(identifier));
        button.setToolTipText(displayName);
        return button;
    }

    private JButton createKitsNavButton(String tooltip, Icon icon, AbstractAction action) {
        JButton button = new KitsNavigationButton(action);
        button.setIcon(icon);
        button.setToolTipText(tooltip);
        return button;
    }

    /**
     * Synchronized with paneHidden so a show and a hide never run over the panes at the same time.
     */
    private synchronized void paneShown()
    {
        if (_optionalApp.isPresent()) {
            // Give each pane the chance to do it's thing
            for (AppPane pane : getPanes()) {
                pane.paneShown(_optionalApp.get());
            }

            // Check for beta enrollment changes
            long nowMillis = System.currentTimeMillis();
            // Throttles enrollment checks to one per two minutes. For example, with the last check
            // at 1,000,000 ms, at 1,100,000 ms the value 980,000 is not greater, so no check runs;
            // at 1,130,000 ms the value 1,010,000 is greater, so a check is submitted.
            if (nowMillis - ENROLLMENTS_CHECK_DELAY > _lastEnrollmentsCheckTimeMillis) {
                _lastEnrollmentsCheckTimeMillis = nowMillis;
                // The worker runs on the polling executor and reports back to this page through
                // the enrollment listener methods.
                _pollingExecutor.submit(new RetrieveBetaEnrollmentWorker(_optionalApp.get(), this));
            }
        }
    }

    private synchronized void paneHidden()
    {
        // Give each pane the chance to do it's thing
        for (AppPane pane : getPanes()) {
            pane.paneHidden();
        }
    }

    private static boolean isBetaDistibutionEnabled(final Optional<App> app) {
        // False when no app is given, so the beta tab is omitted.
        return app.isPresent() && app.get().getOrganization().isBetaDistibutionEnabled();
    }

    @Override
    public void onBetaEnrollmentChanged(final App app, final boolean enrollment)
    {
        // Any reported enrollment change rebuilds the page for that app, which adds or removes the
        // beta tab.
        redisplayPage(app);
    }

    @Override
    public void onBetaEnrollmentChangeFailed(final Throwable cause)
    {
        // Only authentication failures lead to the login page; other failures are ignored.
        if (cause instanceof AuthenticationException) {
            onUnauthenticated();
        }
    }

    public void onUnauthenticated()
    {
        // The controller returns the issues page provider for the current project, which is then
        // handed to showLoginPage.
        showLoginPage(getCrashlyticsWindow().getController().onIssuesPageRequested(_optionalProject));
    }

    public void onReleaseSummarySelected(ReleaseSummary releaseSummary) {
        if (_optionalApp.isPresent()) {
            // The release record combines the current app's name and display bundle id with the
            // summary's instance identifier, display version and build version.
            AppRelease appRelease = new AppRelease(_optionalApp.get().getName(), _optionalApp.get().getBundleIdForDisplay(),
                    releaseSummary.instanceIdentifier, releaseSummary.displayVersion, releaseSummary.buildVersion);
            showPage(new OtaDistributionStatusPage(this, getCrashlyticsWindow(), _optionalApp.get(), appRelease, _optionalProject, _user),
                AppPage.AnimationType.SLIDE, AppPage.AnimationDirection.NORMAL);
        }
    }

    public void onHandlingDropUiStateChanged(Component newGlassPane, boolean handlingDrop) {
        // Back and next stay disabled while a drop is being handled and are enabled again when it
        // ends.
        setNextEnabled(!handlingDrop);
        setBackEnabled(!handlingDrop);
        if (handlingDrop) {
            // The dialog's original glass pane is saved only once, so repeated calls with
            // handlingDrop set do not overwrite it with the drop pane.
            if (_savedGlassPane == null) {
                _savedGlassPane = getCrashlyticsWindow().getDialog().getGlassPane();
            }
            getCrashlyticsWindow().getDialog().setGlassPane(newGlassPane);
        } else if (_savedGlassPane != null) {
            // The original glass pane is restored and the saved reference cleared; with nothing
            // saved, the end of a drop changes no glass pane.
            getCrashlyticsWindow().getDialog().setGlassPane(_savedGlassPane);
            _savedGlassPane = null;
        }
    }

    public void onApkUploading() {
        if (_optionalApp.isPresent()) {
            // Preferences load asynchronously; nothing happens when no app is selected.
            ListenableFuture<Preferences> futurePrefs = getCrashlyticsWindow().getIde().loadPreferencesFor(_optionalApp.get());
            // The callback uses a direct executor, so it runs on whichever thread completes the
            // future, and each branch therefore moves its UI work onto the Swing event thread.
            Futures.addCallback(futurePrefs, new FutureCallback<Preferences>() {
                @Override
                public void onSuccess(final Preferences result) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            File selectedFile;
                            try {
                                // Any exception from the file chooser goes to the beta controller
                                // as an APK error, and the selected file is then null.
                                selectedFile = new FileChooser(getCrashlyticsWindow(), result, APK_UPLOAD_PREF_KEY,
                                        TextResource.IssuesPage_chooseApkTitle, TextResource.IssuesPage_chooseApkSubtitle, ".apk").getFile();
                            } catch (Exception e) {
                                _betaController.onApkError(e);
                                selectedFile = null;
                            }
                            // The beta controller receives the file only when the chooser returned
                            // one.
                            if (selectedFile != null) {
                                _betaController.onApkSelected(_optionalApp.get(), selectedFile);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(final Throwable t) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // A failure to load preferences is also reported as an APK error, on
                            // the Swing event thread.
                            _betaController.onApkError(t);
                        }
                    });
                }
            }, MoreExecutors.directExecutor());
        }
    }

    public void onApkParsed(AppRelease appRelease, java.io.File apkFile) {
        if (_optionalApp.isPresent()) {
            // Moves on to the people page with the parsed release and the APK file; nothing
            // happens when no app is selected.
            showPage(new OtaPeoplePage(this, _optionalApp.get(), appRelease, apkFile, _optionalProject, _user),
                AppPage.AnimationType.CROSS_FADE, AppPage.AnimationDirection.NORMAL);
        }
    }

    public Iterable<AppPane> getPanes() {
        // Builds a new list on every call: fatal, then non-fatal, then the beta pane when it
        // exists, which is the order in which show, hide and dispose reach the panes.
        return _betaPane.isPresent() ?
            Lists.<AppPane>newArrayList(_fatalPane, _nonFatalPane, _betaPane.get()) :
            Lists.<AppPane>newArrayList(_fatalPane, _nonFatalPane);
    }
}
