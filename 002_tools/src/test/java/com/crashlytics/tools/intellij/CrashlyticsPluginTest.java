/*
 * Starts the plugin once for the class, against a local web service read from a JSON file, and
 * shows a frame with the toggle button that every action event points at. Each test gets a new
 * project, which is opened after logging out and resetting the migration-accepted preference, and
 * closed afterwards. The tests call CrashlyticsAction directly on the Swing thread through onEdt.
 * They use waitFor to poll for the tool window or the migration dialog, since either can appear
 * after the call returns.
 */
package com.crashlytics.tools.intellij;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.crashlytics.api.storage.preferences.Preferences;
import com.crashlytics.api.storage.preferences.PreferencesStorage;
import com.crashlytics.stubs.webservice.WebService;
import com.crashlytics.swing.FlatButton;
import com.crashlytics.swing.FormFactorMigrationDialog;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.intellij.api.CrashlyticsBridge;
import com.crashlytics.tools.intellij.app.CrashlyticsBridgeImpl;
import com.crashlytics.tools.intellij.app.FormFactorMigrationConstants;
import com.crashlytics.tools.intellij.core.CoreBundleActivator;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plugin as the IDE starts it with -Dcrashlytics.no_osgi, and its toolbar action on an open
 * project, against the web service stand-in. Needs a display (xvfb-run).
 */
public class CrashlyticsPluginTest {
    /**
     * Set, to an empty value, before the plugin is created, and cleared once all tests have run.
     */
    private static final String NO_OSGI = "crashlytics.no_osgi";

    /**
     * A class rule, so one folder lasts for all tests: it holds the service's data file and a new
     * project folder for each test.
     */
    @ClassRule
    public static TemporaryFolder _tmp = new TemporaryFolder();

    private static WebService _service;
    private static CrashlyticsPlugin _plugin;
    private static JFrame _frame;
    private static JToggleButton _button;

    private final CrashlyticsAction _action = new CrashlyticsAction();
    private Project _project;
    private ToolWindow _toolWindow;

    @BeforeClass
    public static void startPlugin() throws Exception {
        File data = _tmp.newFile("webservice.json");
        // One user in one organization; loggedInUserAcceptsTheMigrationDialogOnce logs in with
        // this email and password.
        Files.write(data.toPath(), ("{\"users\":[{\"email\":\"dev@example.com\",\"password\":\"secret\",\"name\":\"Dev\","
                + "\"organizations\":[\"acme\"]}],\"organizations\":[{\"id\":\"acme\",\"name\":\"Acme\","
                + "\"api_key\":\"0a918f69e8dfe1adb6cd158cce426575af596f5a\"}]}").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the service pick a free port; its URL is stored under crashlytics.webApiUrl
        // before the plugin is created, so the plugin's web API calls can reach it.
        _service = WebService.start(data, 0);
        PropertiesComponent.getInstance().setValue("crashlytics.webApiUrl", _service.getUrl());
        System.setProperty(NO_OSGI, "");
        _plugin = new CrashlyticsPlugin();
        _plugin.initComponent();
        // The toolbar button the action is clicked on, in the IDE's frame.
        onEdt(() -> {
            _frame = new JFrame();
            _button = new JToggleButton("Fabric");
            _frame.add(_button);
            _frame.pack();
            _frame.setVisible(true);
            return null;
        });
    }

    @AfterClass
    public static void stopPlugin() throws Exception {
        // Teardown runs in this order: the plugin is disposed, the property cleared, the frame
        // closed on the Swing thread, and the service stopped last.
        _plugin.disposeComponent();
        System.clearProperty(NO_OSGI);
        onEdt(() -> {
            _frame.dispose();
            return null;
        });
        _service.stop();
    }

    /**
     * A new project, where the migration was never accepted, with the tool window the bridge
     * registers for it.
     */
    @Before
    public void openProject() throws Exception {
        // Logging out keeps a login from an earlier test from carrying over. The accepted flag is
        // committed with the blocking call, so it is stored before the project opens and the
        // dialog is due again.
        DeveloperTools.getWebApi().logout();
        PreferencesStorage storage = CoreBundleActivator.getInstance().getIde().getPreferencesStorage();
        Preferences preferences = storage.blockingLoadPreferencesNamed(FormFactorMigrationConstants.FORM_FACTOR_MIGRATION_PREFS_NAME);
        preferences.putBoolean(FormFactorMigrationConstants.ACCEPTED_MIGRATION_DIALOG_PREF_KEY, false);
        storage.blockingCommitPreferences(preferences, null);

        _project = ProjectManager.getInstance().loadProject(_tmp.newFolder().getPath());
        ProjectManager.getInstance().openProject(_project);
        // The bridge registers the Fabric tool window once the project opens; waitFor polls for it
        // for about 30 seconds.
        _toolWindow = waitFor(() -> ToolWindowManagerEx.getInstanceEx(_project).getToolWindow("Fabric"));
    }

    @After
    public void closeProject() {
        ProjectManager.getInstance().closeProject(_project);
        DeveloperTools.getWebApi().logout();
    }

    @Test
    public void startWithoutOsgiBindsTheCoreBridgeInThePluginsClassLoader() throws Exception {
        CrashlyticsBridge bridge = _plugin.getCrashlyticsBridge();
        assertTrue(bridge instanceof CrashlyticsBridgeImpl);
        // One class loader for both the plugin and the core activator shows that the core classes
        // were not loaded by a separate bundle class loader.
        assertSame(CrashlyticsPlugin.class.getClassLoader(), CoreBundleActivator.getInstance().getClass().getClassLoader());

        // The host's action asks the bridge's delegate, which enables it for the open project.
        final Presentation presentation = new Presentation("Fabric");
        // Disabled first, so only the delegate's update can have enabled it; with no bridge bound,
        // CrashlyticsAction.update would leave it disabled.
        presentation.setEnabled(false);
        onEdt(() -> {
            _action.update(new AnActionEvent(_project, presentation, null, _button));
            return null;
        });
        assertTrue(presentation.isEnabled());
        assertNotNull(presentation.getIcon());
    }

    @Test
    public void toolbarActionShowsThenHidesTheToolWindow() throws Exception {
        assertFalse(_toolWindow.isVisible());
        click();
        waitFor(() -> _toolWindow.isVisible());
        assertTrue(onEdt(() -> _action.isSelected(event())));

        click();
        // Hiding takes effect within actionPerformed on the Swing thread, so unlike showing it
        // needs no wait.
        assertFalse(_toolWindow.isVisible());
    }

    @Test
    public void loggedInUserAcceptsTheMigrationDialogOnce() throws Exception {
        DeveloperTools.getWebApi().authenticateUser("dev@example.com", "secret");
        click();
        // Logged in, and with the flag reset by openProject, the first click shows the migration
        // dialog rather than the tool window.
        final FormFactorMigrationDialog dialog = waitFor(() -> visibleDialog());
        assertFalse(_toolWindow.isVisible());

        onEdt(() -> {
            // The first FlatButton of a depth-first search through the dialog is taken as its
            // accept button.
            find(dialog, FlatButton.class).doClick();
            return null;
        });
        waitFor(() -> _toolWindow.isVisible());
        assertFalse(dialog.isVisible());
        assertTrue(CoreBundleActivator.getInstance().getIde().getPreferencesStorage()
                .blockingLoadPreferencesNamed(FormFactorMigrationConstants.FORM_FACTOR_MIGRATION_PREFS_NAME)
                .getBoolean(FormFactorMigrationConstants.ACCEPTED_MIGRATION_DIALOG_PREF_KEY, false));

        // Hidden and opened again: straight to the tool window. (A click within 250 ms of the
        // dialog losing focus is the click that dismissed it, and opens nothing.)
        click();
        // 300 ms clears the 250 ms window, so the next click counts as a new one.
        Thread.sleep(300);
        click();
        waitFor(() -> _toolWindow.isVisible());
        assertNull(onEdt(() -> visibleDialog()));
    }

    /**
     * Clicks the toolbar button, as the IDE performs the action.
     */
    private void click() throws Exception {
        onEdt(() -> {
            _action.actionPerformed(event());
            return null;
        });
    }

    private AnActionEvent event() {
        // One click, with no modifiers, at (5, 5) in the button and stamped now; the action sees
        // it as the event's input.
        MouseEvent input = new MouseEvent(_button, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false);
        return new AnActionEvent(_project, new Presentation("Fabric"), input, _button);
    }

    private static FormFactorMigrationDialog visibleDialog() {
        // Window.getWindows lists hidden windows too, so the isVisible check returns only a dialog
        // that is showing, or null if there is none.
        for (Window window : Window.getWindows()) {
            if (window instanceof FormFactorMigrationDialog && window.isVisible()) {
                return (FormFactorMigrationDialog) window;
            }
        }
        return null;
    }

    private static <T> T find(Container container, Class<T> type) {
        // Depth-first: a component's children are searched before its later siblings; null when
        // nothing in the tree matches.
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            T found = component instanceof Container ? find((Container) component, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Polls the condition on the Swing thread until it gives a value other than null or false.
     */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        // 300 polls 100 ms apart give about 30 seconds before the AssertionError. A Boolean counts
        // as met only when true, so the same helper waits on a flag or on an object appearing.
        for (int i = 0; i < 300; i++) {
            T value = onEdt(condition);
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out");
    }

    private static <T> T onEdt(final Callable<T> callable) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        // invokeAndWait blocks until the callable has run on the Swing thread; a checked exception
        // is caught there and rethrown here unwrapped. It must not be called from the Swing thread
        // itself, where invokeAndWait throws an Error.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(callable.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }
}
