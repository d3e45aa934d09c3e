/*
 * Ties the plugin's app window into the IDE, one project at a time. When a project opens, it
 * registers or reuses the "Fabric" tool window on the Swing thread and fills it with a fresh
 * AppWindow pane. It then creates a launcher for that project and attaches frame and tool-window
 * listeners. Three structures, all keyed by Project, are shared across these steps: the _projects
 * set, the listener-pair map and the launcher map. The toggle action, the unload checks and the
 * migration notification read them, and project close or dispose clears them. The update service
 * only exists once initializeUpdater has run, so checkForUpdatesImmediately does nothing before
 * that.
 */
package com.crashlytics.tools.intellij.app;

import com.crashlytics.api.Software;
import com.crashlytics.swing.AnchorComponent;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.ReleaseNotesManager;
import com.crashlytics.tools.android.ResourceProvider;
import com.crashlytics.tools.android.StageableReleaseNotes;
import com.crashlytics.tools.android.UpdateId;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.bootstrap.AsyncUpdateService;
import com.crashlytics.tools.bootstrap.Bootstrapper;
import com.crashlytics.tools.bootstrap.UpdateFinder;
import com.crashlytics.tools.bootstrap.UpdateManager;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.ide.android.UpdateChecker;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.Launcher;
import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.ide.app.TextResource;
import com.crashlytics.tools.intellij.api.CrashlyticsBridge;
import com.crashlytics.tools.intellij.api.IntelliJBridge;
import com.crashlytics.tools.intellij.core.CoreBundleActivator;
import com.crashlytics.tools.intellij.core.IntelliJIDE;
import com.crashlytics.tools.intellij.core.IntelliJUpdateFinder;
import com.crashlytics.tools.utils.EventTimer;
import com.crashlytics.tools.utils.MigrationUtils;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.intellij.ide.FrameStateListener;
import com.intellij.ide.FrameStateManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerAdapter;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.util.IconLoader;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

public class CrashlyticsBridgeImpl implements CrashlyticsBridge, UpdateChecker, ProjectManagerListener
{
    /**
     * Single ID used both to register the tool window and to look it up later;
     * containsFabricToolWindow and dispose both match on this exact string.
     */
    public static final String FABRIC_TOOL_WINDOW_ID = "Fabric";

    /**
     * Passed as registerToolWindow's canCloseContent argument, so the user cannot close the Fabric
     * content tab.
     */
    private static final boolean CAN_CLOSE_CONTENT = false;
    /**
     * Passed as the canWorkInDumbMode argument, so the tool window stays available while the IDE
     * is indexing.
     */
    private static final boolean WORK_IN_DUMB_MODE = true;


    /* Checks no more than once per minute */
    private static long DELAY_BETWEEN_INSTALL_INTENT_CHECKS = TimeUnit.SECONDS.toMillis(60);



    /**
     * Notification group ID that is registered as a sticky balloon before the migration and
     * tool-window-failure notifications are posted.
     */
    public static final String NOTIFICATION_ID = "Fabric";


    /**
     * Sets the resource provider globally before any AppWindow or TextResource use. The migrated
     * flag is read once and then cleared at once, so only this launch reacts to it.
     * _migrationNotifyProjectListener is a field initializer, so it already exists when the
     * constructor body registers it.
     */
    public CrashlyticsBridgeImpl(IntelliJBridge ijBridge, ResourceProvider resourceProvider, IntelliJIDE ide) {
        _ijBridge = ijBridge;
        _ide = ide;
        Resources.setResourceProvider(resourceProvider);

        final boolean isMigratedUser = MigrationUtils.isMigratedUser();
        final ProjectManager projectManager = ProjectManager.getInstance();
        if(isMigratedUser) {
            MigrationUtils.clearMigratedUserFlag();
            DeveloperTools.logD("Detected migrated user, waiting for project to open...");
            projectManager.addProjectManagerListener(_migrationNotifyProjectListener);
        }
    }





    /****************************
     *  Crashlytics Lifecycle   *
     ****************************/

    @Override
    public void dispose() {
        // For each project tracked in _projects, this removes its listeners and its launcher and
        // empties the Fabric tool window. It does not remove entries from _projects itself.
        Runnable disposeRunnable = new Runnable() {
            @Override
            public void run() {
                for (final Project project : _projects) {
                    DeveloperTools.logD("Crashlytics Bridge disposing...");
                    final ToolWindowManagerEx toolWindowManagerEx = _ijBridge.getToolWindowManagerExFor( project );
                    final FrameStateManager frameStateManager = _ijBridge.getFrameStateManager();
                    unregisterListenersForProject(project, toolWindowManagerEx, frameStateManager);

                    _projectsToLaunchers.remove(project);

                    if(containsFabricToolWindow(toolWindowManagerEx)) {
                        final ToolWindow toolWindow = toolWindowManagerEx.getToolWindow(FABRIC_TOOL_WINDOW_ID);
                        toolWindow.getContentManager().removeAllContents(true);
                        DeveloperTools.logD("Removed all tool window contents");
                    }
                }
            }
        };
        // SwingUtilities.invokeAndWait throws an Error when called from the event dispatch thread,
        // so the runnable is run directly there. On any other thread the caller blocks until
        // cleanup ends. Any throwable, including an interruption while waiting, is logged and not
        // rethrown.
        try {
            //Prevent deadlocks
            if(SwingUtilities.isEventDispatchThread()) {
                disposeRunnable.run();
            } else {
                SwingUtilities.invokeAndWait(disposeRunnable);
            }

        } catch (Throwable t) {
            DeveloperTools.logE("Failed to run CrashlyticsBridgeImpl.dispose() on the Swing Thread.", t);
        }
    }

    @Override
    public void projectOpened(Project project) {
        DeveloperTools.logD("Fabric handling project opened: " + project);
        // Failures are caught here so that an error in Fabric setup never propagates into the
        // platform's project-open handling.
        try {
            initializeForProject(project);
        } catch(Throwable t) {
            DeveloperTools.logE("Failed handle project opened event", t);
        }
    }

    @Override
    public boolean canCloseProject(Project project) {
        // Never vetoes closing a project.
        return true;
    }

    @Override
    public void projectClosed(Project project) {
        DeveloperTools.logD("Fabric handling project closed: " + project);
        // As in projectOpened, errors are logged rather than thrown back to the platform.
        try {
            cleanUpForProject(project);
        } catch(Throwable t) {
            DeveloperTools.logE("Failed handle project closed event", t);
        }
    }

    @Override
    public void projectClosing(Project project) {
        //No-op
    }

    @Override
    public void initializeForProjects(Project... projects) {
        // Each project goes through initializeForProject, so repeated or already-open projects are
        // skipped there.
        DeveloperTools.logD("Initializing tool window for " + projects.length + " projects");
        for (Project project : projects) {
            initializeForProject(project);
        }
    }

    /**
     * The project is added to _projects synchronously, before the Swing work is queued. That way a
     * second call, for example projectOpened after initializeForProjects, returns early even if
     * the tool window is not built yet. The tool window itself is created later on the event
     * dispatch thread. If creation fails, a sticky error balloon is posted, and its link opens the
     * mail client.
     */
    private void initializeForProject(Project project) {
        if (_projects.contains(project)) {
            DeveloperTools.logD("Skipping initialization for project: " + project);
            return;
        }
        _projects.add(project);

        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() {
                try {
                    DeveloperTools.logD("Initializing tool window for project: " + project);
                    final ToolWindowManagerEx toolWindowManagerEx = _ijBridge.getToolWindowManagerExFor(project);
                    registerNewToolWindowWith(toolWindowManagerEx, _ijBridge.getFrameStateManager(), project);
                } catch (Throwable t) {
                    DeveloperTools.logE("Failed to create tool window.", t);

                    final NotificationListener notificationListener = new NotificationListener() {
                        @Override public void hyperlinkUpdate(Notification notification, HyperlinkEvent hyperlinkEvent) {
                            try {
                                // The clicked link's URL is converted to a URI and handed to the
                                // desktop mail client; a missing desktop or a bad URI ends in the
                                // catch below.
                                Desktop.getDesktop().mail(hyperlinkEvent.getURL().toURI());
                            } catch (final Exception e) {
                                DeveloperTools.logE("Failed open mail client for contacting support", e);
                            }
                        }
                    };
                    final Notification notification = new Notification(
                            "FabricToolWindowCreationFailed",
                            TextResource.FabricToolWindowCreationFailedAlertTitle,
                            TextResource.FabricToolWindowCreationFailedAlertContent,
                            NotificationType.ERROR,
                            notificationListener);

                    // The group is registered as a sticky balloon before notifying, so the error
                    // stays on screen until the user dismisses it.
                    Notifications.Bus.register(NOTIFICATION_ID, NotificationDisplayType.STICKY_BALLOON);
                    Notifications.Bus.notify(notification, project);
                }
            }
        });
    }

    /**
     * Undoes the per-project registration synchronously on the calling thread. Unlike dispose, it
     * leaves the tool window content in place and only drops the listeners and the launcher.
     */
    private void cleanUpForProject(Project project) {
        _projects.remove(project);

        final ToolWindowManagerEx toolWindowManagerEx = _ijBridge.getToolWindowManagerExFor(project);
        final FrameStateManager frameStateManager = _ijBridge.getFrameStateManager();
        unregisterListenersForProject(project, toolWindowManagerEx, frameStateManager);

        _projectsToLaunchers.remove(project);
    }

    /**
     * Builds a new AppWindow on every call. It reuses the Fabric tool window if one is already
     * registered under FABRIC_TOOL_WINDOW_ID and registers a new one on the right side otherwise.
     * It then creates and stores the project's launcher, attaches listeners, and replaces the
     * window's content with a scroll pane that wraps the app pane.
     */
    private void registerNewToolWindowWith(ToolWindowManagerEx toolWindowManagerEx, FrameStateManager frameStateManager, final Project project) {
        final AppWindow.MigrationState migrationState = AppWindow.MigrationState.needsMigration(MigrationUtils.isMigratedUser());
        final AppWindow appWindow = new AppWindow(_ide, _ide.getReleaseNotesManager(), migrationState);
        final AnchorComponent appPane = appWindow.getAppPane();

        final ToolWindow toolWindow;

        // Looking the ID up first avoids registering the same tool window ID twice with the
        // manager.
        if(!containsFabricToolWindow(toolWindowManagerEx)) {
            //Create the tool window
            DeveloperTools.logD("Fabric is registering a new tool window");
            toolWindow = toolWindowManagerEx.registerToolWindow(FABRIC_TOOL_WINDOW_ID, CAN_CLOSE_CONTENT, ToolWindowAnchor.RIGHT, project, WORK_IN_DUMB_MODE);
        } else {
            DeveloperTools.logD("Fabric has found its existing tool window");
            toolWindow = toolWindowManagerEx.getToolWindow(FABRIC_TOOL_WINDOW_ID);
        }

        //Set the icon
        toolWindow.setIcon(Resources.createIcon("icons/icon-13.png"));
        DeveloperTools.logD("Fabric is setting up its tool bar launcher button");
        final ToolWindowMigrationManager toolWindowMigrationManager = new ToolWindowMigrationManager(_ide.getPreferencesStorage());

        //Update the launcher
        final IntelliJToolWindowLauncher launcher = IntelliJToolWindowLauncher.createLauncher(
                toolWindowManagerEx, _ide, appWindow, toolWindow, toolWindowMigrationManager);
        // Replaces any launcher previously stored for this project; the toggle action,
        // requestUnload and the migration link all read this map.
        _projectsToLaunchers.put(project, launcher);

        //Check for release notes
        _ide.getReleaseNotesManager().notifyAboutInitialReleaseNotesAvailability();

        registerToolWindowListeners(toolWindow, appWindow, project, toolWindowManagerEx, frameStateManager, toolWindowMigrationManager);

        //Add this JPanel as the content
        final ContentManager contentManager = toolWindow.getContentManager();

        //Wrap the content in a JScrollPane
        final JScrollPane scrollPane = new JScrollPane(appPane,
                JScrollPane.VERTICAL_SCROLLBAR_NEVER,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        );
        scrollPane.setBorder( BorderFactory.createEmptyBorder() );

        // Clears any content left from an earlier initialization, so that the tool window ends up
        // with exactly one content tab.
        contentManager.removeAllContents(true);

        // Arguments are the component, no display name and isLockable false.
        final Content content = contentManager.getFactory().createContent(scrollPane, null, false);
        contentManager.addContent(content);

        DeveloperTools.logD("Fabric has set up its tool window content.");
    }

    /**
     * Registers two listeners and stores them as a pair for unregisterListenersForProject. The
     * first is a show/hide listener on the tool window manager. The second is a frame-activation
     * listener that can start a background check for a kit install intent requested from the web.
     * The install handler passed to that check opens the tool window first when it is hidden.
     */
    private void registerToolWindowListeners(ToolWindow toolWindow, AppWindow appWindow, Project project, ToolWindowManagerEx toolWindowManagerEx, FrameStateManager frameStateManager, ToolWindowMigrationManager migrationManager) {
        DeveloperTools.logD("Fabric is registering tool window listeners");
        final ToolWindowShowHideListener showHideListener = new ToolWindowShowHideListener(toolWindowManagerEx, toolWindow, appWindow, migrationManager);
        toolWindowManagerEx.addToolWindowManagerListener(showHideListener);

        final InstallKitHandler installKitHandler = new InstallKitHandler() {
            @Override
            public void installKit(final Kit kit) {
                final Runnable kitInstallAction = new Runnable() {
                    @Override
                    public void run() {
                        DeveloperTools.logD("Asking the app window do display the kit install page.");
                        appWindow.installKit(kit);
                    }
                };
                // show(Runnable) runs the action once the window is displayed, so the app window's
                // install page is requested only after the tool window is visible.
                if (!toolWindow.isVisible()) {
                    toolWindow.show(kitInstallAction);
                } else {
                    kitInstallAction.run();
                }
            }
        };

        DeveloperTools.logD("Registering web kit install checking frame activation listener");
        final FrameStateListener frameStateManagerListener = new FrameStateListener() {

            /* throttles the install intent checks */
            final EventTimer timer = new EventTimer(System.currentTimeMillis(), DELAY_BETWEEN_INSTALL_INTENT_CHECKS);

            @Override
            public void onFrameDeactivated() {
                /* no-op */
            }

            @Override
            public void onFrameActivated() {
                DeveloperTools.logD("Frame activated for project: " + project);
                // A new worker is built for every check because a SwingWorker instance can only be
                // executed once.
                if ( timer.fire() ) {
                    new DisplayKitInstallNotificationWorker( _ide, project, installKitHandler ).execute();
                }
            }
        };
        frameStateManager.addListener(frameStateManagerListener);

        // unregisterListenersForProject removes exactly the pair stored here, so both listeners
        // must be recorded under the same project key.
        _projectsToListeners.put(project, new Pair<FrameStateListener, ToolWindowShowHideListener>(frameStateManagerListener, showHideListener));
    }

    /**
     * The map entry is removed first. A null pair means no listeners were registered for this
     * project, for example when tool window creation failed or cleanup already ran, and then
     * nothing is removed. The show/hide listener is detached from the manager before it is
     * disposed.
     */
    private void unregisterListenersForProject(final Project project, final ToolWindowManagerEx toolWindowManagerEx, final FrameStateManager frameStateManager) {
        Pair<FrameStateListener, ToolWindowShowHideListener> listeners = _projectsToListeners.remove(project);
        DeveloperTools.logD("Fabric is unregistering tool window listeners " + listeners + " for project " + project);

        if(listeners!=null) {
            frameStateManager.removeListener(listeners.fst);

            ToolWindowShowHideListener showHideListener = listeners.snd;
            toolWindowManagerEx.removeToolWindowManagerListener(showHideListener);
            showHideListener.dispose();
        }
    }

    @Override
    public boolean requestUnload() {
        // True only when every launcher allows uninstall; with no launchers at all, Iterables.all
        // returns true and the unload is allowed.
        return Iterables.all(_projectsToLaunchers.values(), new Predicate<IntelliJToolWindowLauncher>() {
            @Override
            public boolean apply(IntelliJToolWindowLauncher launcher) {
                return launcher.allowsUninstall();
            }
        });
    }

    @Override
    public void cancelUnloadRequest() {
        // Tells every launcher to drop a pending uninstall; the map is left unchanged.
        for (Launcher launcher : _projectsToLaunchers.values()) {
            launcher.cancelUninstall();
        }
    }

    /**
     * Returns absent in any of four cases: the core plugin is inactive, no update exists, the
     * release notes cannot be downloaded, or the software download returns null. Release notes are
     * fetched before the software, so a notes failure skips the larger download altogether. On
     * success, the returned Integration pairs the downloaded file with the staged notes.
     */
    public Optional<Integration> findIntegration(String platform, String integration, String currentVersion) throws IOException{
        final CoreBundleActivator plugin = CoreBundleActivator.getInstance();
        if (!CoreBundleActivator.isActive(plugin)) {
            DeveloperTools.logD("Crashlytics could not find integration from disposed plugin.");
            return Optional.absent();
        }

        //Find the update
        final AndroidIde ide = plugin.getIde();
        final Software sw = ide.findPlatformUpdate(platform, integration, currentVersion);
        if ( sw == null ) {
            return Optional.absent();
        }

        //Get the release notes
        final ReleaseNotesManager manager = ide.getReleaseNotesManager();
        final Optional<StageableReleaseNotes> releaseNotesDownloaded = manager.downloadPluginReleaseNotes();

        if (!releaseNotesDownloaded.isPresent()) {
            DeveloperTools.logW("Failed to download release notes during managed plugin/bootstrap update - propagating failure to entire download.", null);
            return Optional.absent();
        }

        //Download the platform
        final File file = ide.downloadSoftware(sw);
        if ( file == null ) {
            return Optional.absent();
        }

        return Optional.of(new Integration(file, releaseNotesDownloaded.get()));
    }

    //////////////////////////////////////
    // Crashlytics/Intellij integration //
    //////////////////////////////////////

    @Override
    public ToggleAction getCrashlyticsActionDelegate() {
        return _actionDelegate;
    }

    /**
     * Toolbar toggle that shows or hides the launcher shell of the event's project. Its two icons
     * are loaded once in the instance initializer below, and update switches between them.
     */
    private ToggleAction _actionDelegate = new ToggleAction() {

        private Icon _normalIcon = null;
        private Icon _updatedIcon = null;

        {
            _normalIcon = IconLoader.getIcon("/icons/icon-16.png");
            _updatedIcon = IconLoader.getIcon("/icons/icon-updated-16.png");
        }

        @Override
        public boolean isSelected(AnActionEvent event) {
            // Without a project, or with no launcher for that project, the toggle reports
            // unselected.
            final Project project = event.getProject();
            if ( project == null ) { //TODO: Find the parent project other IDEA windows
                return false;
            }

            final Launcher launcher = _projectsToLaunchers.get( project );
            return launcher != null && launcher.isShellVisible();
        }

        @Override
        public void update(AnActionEvent event) {
            // The action stays disabled until the project has a launcher that reports itself
            // enabled. The icon switches to the updated variant only while that launcher reports
            // an update.
            final Project project = event.getProject();
            if ( project == null ) { //TODO: Find the parent project other IDEA windows
                return;
            }

            final IntelliJToolWindowLauncher launcher = _projectsToLaunchers.get( project );
            final boolean enabled = launcher != null && launcher.getEnabled();
            final boolean updated = launcher != null && launcher.getUpdated();
            // setEnabled is called only when the state actually changes.
            if (event.getPresentation().isEnabled() != enabled) {
                event.getPresentation().setEnabled(enabled);
            }
            event.getPresentation().setIcon(updated ? _updatedIcon : _normalIcon);

            super.update(event);
        }

        // The clicked component, when there is one, becomes the launcher's widget anchor. Work
        // happens only when the requested state differs from the shell's visibility. Hiding is
        // immediate, while showing requires more than 250 ms since the shell lost focus. For
        // example, a time of 100 leaves the shell hidden, and a time of 300 shows it.
        public void setSelected(AnActionEvent event, boolean isSelected) {
            final Project project = event.getProject();
            if ( project == null ) { //TODO: Find the parent project other IDEA windows
                return;
            }

            final IntelliJToolWindowLauncher launcher = _projectsToLaunchers.get( project );
            if ( launcher == null ) {
                return;
            }

            Object source = event.getInputEvent().getSource();
            if(source instanceof Component) {
                launcher.setWidgetComponent((Component) source);
            }
            
            if ( launcher.isShellVisible() != isSelected ) {
                if ( launcher.isShellVisible() ) {
                    launcher.asyncHideShell();
                } else if (launcher.getTimeSinceLostFocus() > 250) {
                    asyncShowParentedShell(launcher, event);
                }
            }
        }
    };

    /**
     * The parent window is taken from the action's context component. When it cannot be found, a
     * warning is logged and null is still passed to asyncShowShell.
     */
    private void asyncShowParentedShell(IntelliJLauncher launcher, AnActionEvent anActionEvent) {
        final Component component = (Component) anActionEvent.getData(PlatformDataKeys.CONTEXT_COMPONENT);
        final Window parent = component != null ? SwingUtilities.getWindowAncestor( component ) : null;

        if ( parent == null ) {
            DeveloperTools.logW("Could not find parent IntelliJ window.", null);
        }

        launcher.asyncShowShell( parent );
    }

    @Override
    public UpdateManager initializeUpdater(Bootstrapper bootstrapper, String pluginVerison, String componentVersion, long startupDelay, long updateInterval) {
        // The versions are stored before createUpdateFinder runs, because that method passes them
        // to the finder factories.
        _pluginVersion = pluginVerison;
        _componentVersion = componentVersion;
        _updater = new AsyncUpdateService(bootstrapper, createUpdateFinder());

        _updater.startUpdater(startupDelay, updateInterval);
        // Registers this bridge as the IDE's update checker, so checkForUpdatesImmediately can be
        // triggered through the IDE.
        _ide.setUpdater(this);
        return _updater;
    }

    @Override
    public void checkForUpdatesImmediately() {
        // Does nothing until initializeUpdater has created the service. Each call installs a
        // freshly built finder, so platform and labs settings are re-read before the immediate
        // check.
        if (_updater != null) {
            _updater.setUpdateFinder(createUpdateFinder());
            _updater.immediatelyCheckForUpdates();
        }
    }

    private UpdateFinder createUpdateFinder() {
        DeveloperTools.getWebApi().getCurrentUser();
        // Android Studio maps to platform AS and every other IDE to IJ; the platform alone decides
        // which finder factory is used below.
        final UpdateId.Platform platform = CoreBundleActivator.getInstance().isAndroidStudio() ? UpdateId.Platform.AS : UpdateId.Platform.IJ;
        final UpdateId.Channel channel = UpdateId.Channel.get(PluginProperties.isLabsEnabled());
        final UpdateId updateId = UpdateId.create(channel, platform);

        return updateId.platform == UpdateId.Platform.AS
                ? IntelliJUpdateFinder.createAndroidStudioUpdateFinder(this, _pluginVersion, _componentVersion)
                : IntelliJUpdateFinder.createIntelliJUpdateFinder(this, _pluginVersion, _componentVersion);
    }

    /*****************************
     *     Migration methods     *
     *****************************/
    private void showMigrationNotification(final Project project) {
        // The link handler looks up the launcher of the project where the notice appeared. When
        // the link source is a Component and the shell is hidden, it shows the shell parented to
        // that component's window. A missing launcher or any other exception is caught and logged.
        Notifications.Bus.register(NOTIFICATION_ID, NotificationDisplayType.STICKY_BALLOON);
        Notifications.Bus.notify(new Notification(
                        NOTIFICATION_ID,
                        TextResource.CrashlyticsBridgeImpl_notificationTitle,
                        TextResource.CrashlyticsBridgeImpl_notificationContent,
                        NotificationType.INFORMATION,
                        new NotificationListener() {
                            @Override
                            public void hyperlinkUpdate(Notification notification, HyperlinkEvent hyperlinkEvent) {
                                try {
                                    final IntelliJToolWindowLauncher launcher = _projectsToLaunchers.get(project);

                                    Object source = hyperlinkEvent.getSource();
                                    if(source instanceof Component && !launcher.isShellVisible()) {
                                        final Component component = (Component) source;
                                        launcher.setWidgetComponent(component);
                                        launcher.asyncShowShell(SwingUtilities.getWindowAncestor( component ));
                                    }
                                } catch (Exception ex) {
                                    DeveloperTools.logE("Error showing plugin window", ex);
                                }
                            }
                        }
                ),
                project);
    }
    private ProjectManagerListener createMigrationNotifyProjectListener() {
        // The listener removes itself on the first projectOpened, so the migration notice appears
        // once, in whichever project opens first.
        return new ProjectManagerAdapter() {
            @Override
            public void projectOpened(Project project) {
                try {
                    DeveloperTools.logD("Project open, showing migration notification");
                    ProjectManager.getInstance().removeProjectManagerListener(this);
                    showMigrationNotification(project);
                } catch (Exception ex) {
                    DeveloperTools.logE("Error showing migration notification", ex);
                }
            }
        };
    }


    /*********************
     * Utility functions *
     *********************/
    public static boolean containsFabricToolWindow(ToolWindowManagerEx toolWindowManagerEx) {
        // The tool window IDs are copied into a set to test membership of FABRIC_TOOL_WINDOW_ID.
        return Sets.newHashSet(toolWindowManagerEx.getToolWindowIds()).contains(FABRIC_TOOL_WINDOW_ID);
    }

    /**
     * Concurrent set of projects whose initialization has been scheduled. It is used to skip
     * duplicate initialization and to drive dispose.
     */
    private final Set<Project> _projects = Sets.newConcurrentHashSet();
    /**
     * Per-project frame listener and show/hide listener. registerToolWindowListeners adds each
     * entry and unregisterListenersForProject removes it.
     */
    private final Map<Project, Pair<FrameStateListener, ToolWindowShowHideListener>> _projectsToListeners = Maps.newHashMap();
    /**
     * Per-project launcher, filled in registerNewToolWindowWith and read by the toggle action, the
     * unload checks and the migration link.
     */
    private final Map<Project, IntelliJToolWindowLauncher> _projectsToLaunchers = Maps.newHashMap();
    private final IntelliJIDE _ide;
    private IntelliJBridge _ijBridge;
    private AsyncUpdateService _updater;
    private String _pluginVersion;
    private String _componentVersion;
    /**
     * Created during field initialization, which runs before the constructor body, so the
     * constructor can register it.
     */
    private final ProjectManagerListener _migrationNotifyProjectListener = createMigrationNotifyProjectListener();

    /**
     * Callback for kit installation initiated from the web.
     */
    public static interface InstallKitHandler {

        /**
         * Install a kit received from the web.
         *
         * @param kit
         */
        void installKit(Kit kit);
    }
}
