/*
 * Shows and hides the Fabric shell inside IntelliJ, choosing between a form-factor migration
 * dialog and the registered tool window. asyncShowShell asks ToolWindowMigrationManager,
 * asynchronously, whether migration was accepted. Users who are not logged in are moved straight
 * to acceptance, and others see the dialog until they accept. Acceptance from the dialog arrives
 * through onMigrationAccepted, which records it, drops the dialog and opens the tool window. The
 * dialog is created lazily and cached in one field, and that field also decides whether hiding
 * targets the dialog or the tool window.
 */
package com.crashlytics.tools.intellij.app;

import com.crashlytics.swing.FormFactorMigrationDialog;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.utils.Callback;
import com.google.common.base.Optional;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Arrays;

public class IntelliJToolWindowLauncher extends IntelliJLauncher implements FormFactorMigrationDialog.MigrationAcceptanceListener {

    private final ToolWindowManagerEx _toolWindowManagerEx;
    private final ToolWindow _toolWindow;
    private final ToolWindowMigrationManager _toolWindowMigrationManager;
    /**
     * Absent until the dialog is first needed, and reset to absent whenever this class hides the
     * dialog.
     */
    private Optional<FormFactorMigrationDialog> _optionalMigrationDialog = Optional.absent();

    public static IntelliJToolWindowLauncher createLauncher(
            ToolWindowManagerEx toolWindowManagerEx,
            AndroidIde aide,
            AppWindow appWindow,
            ToolWindow toolWindow,
            ToolWindowMigrationManager migrationManager
    ) {
        IntelliJLaunchWidget launchWidget = new IntelliJLaunchWidget();
        return new IntelliJToolWindowLauncher(
                toolWindowManagerEx,
                aide,
                appWindow,
                toolWindow,
                launchWidget,
                migrationManager
        );
    }

    IntelliJToolWindowLauncher(
            ToolWindowManagerEx toolWindowManagerEx,
            AndroidIde aide,
            AppWindow appWindow,
            ToolWindow toolWindow,
            IntelliJLaunchWidget launchWidget,
            ToolWindowMigrationManager migrationManager
    ) {
        super(aide, launchWidget, appWindow);
        // The widget forwards enable and release-note state to its launcher, so it must be linked
        // before it is used.
        launchWidget.setLauncher(this);
        _toolWindowManagerEx = toolWindowManagerEx;
        _toolWindow = toolWindow;
        _toolWindowMigrationManager = migrationManager;
    }

    @Override
    public void onMigrationAccepted() {
        _toolWindowMigrationManager.onMigrationAccepted(new Callback<Void>() {
            @Override
            public void call(Void element) {
                // Runs after the manager has recorded acceptance. The parent is absent here, which
                // showShell tolerates because migrationAccepted is true.
                if (_optionalMigrationDialog.isPresent()) {
                    _optionalMigrationDialog.get().setVisible(false);
                }
                _optionalMigrationDialog = Optional.absent();
                showShell(Optional.<Window>absent(), true);
            }
        });
    }

    @Override
    public boolean isShellVisible() {
        return isMigrationDialogVisible() || isToolWindowVisible();
    }

    @Override
    public void asyncShowShell(final Window parent) {
        _toolWindowMigrationManager.checkIfMigrationAccepted(new Callback<Boolean>() {
            @Override
            public void call(Boolean migrationAccepted) {
                boolean isLoggedIn =
                        DeveloperTools.getWebApi().getCurrentUser() != null;

                // Example: a logged-out user with no stored acceptance has acceptance recorded for
                // them and sees the tool window, never the dialog.
                if (!isLoggedIn && !migrationAccepted) {
                    onMigrationAccepted();
                } else {
                    showShell(
                            Optional.fromNullable(parent),
                            migrationAccepted
                    );
                }
            }
        });
    }

    private void showShell(Optional<Window> parent, boolean migrationAccepted) {
        if (migrationAccepted) {
            showToolWindow();
        } else {
            // The parent is unwrapped only on this branch, so callers that pass an absent parent
            // must also pass true.
            showMigrationDialog(parent.get());
        }
    }

    private void showToolWindow() {
        // If no Fabric tool window is registered, nothing is shown.
        if (isFabricToolWindowPresent()) {
            _toolWindow.show(null);
        }
    }

    private void showMigrationDialog(Window parent) {
        FormFactorMigrationDialog migrationDialog = getMigrationDialog(parent);
        // Positions the dialog from the launch widget's current anchor, which setWidgetComponent
        // derives from the clicked component.
        migrationDialog.setShellAnchorLocation(getLaunchWidget().getAnchorLocation());
        migrationDialog.setVisible(true);
    }

    private FormFactorMigrationDialog getMigrationDialog(Window parent) {
        if (!_optionalMigrationDialog.isPresent()) {
            FormFactorMigrationDialog migrationDialog = new FormFactorMigrationDialog(parent, this);

            // The listener is attached once, when the cached dialog is first built, so reusing the
            // dialog does not stack listeners.
            migrationDialog.addWindowFocusListener(new WindowFocusListener() {
                @Override
                public void windowGainedFocus(WindowEvent e) {}

                @Override
                public void windowLostFocus(WindowEvent e) {
                    // Records the lost-focus time first, then closes the dialog only if it is
                    // still cached and the shell is still visible, so a dialog already cleared by
                    // asyncHideShell or onMigrationAccepted is left alone.
                    shellLostFocus();
                    if (_optionalMigrationDialog.isPresent() && isShellVisible()) {
                        asyncHideShell();
                    }
                }
            });

            DeveloperTools.logD(Arrays.toString(migrationDialog.getWindowFocusListeners()));
            _optionalMigrationDialog = Optional.of(migrationDialog);
        }
        return _optionalMigrationDialog.get();
    }

    @Override
    public void asyncHideShell() {
        // The dialog takes priority: while it is cached, only the dialog is hidden and disposed,
        // and the tool window is left as it is.
        if (_optionalMigrationDialog.isPresent()) {
            _optionalMigrationDialog.get().setVisible(false);
            _optionalMigrationDialog.get().dispose();
            _optionalMigrationDialog = Optional.absent();
        } else if (isFabricToolWindowPresent()) {
            _toolWindow.hide(null);
        }
    }

    private boolean isToolWindowVisible() {
        return isFabricToolWindowPresent() && _toolWindow.isVisible();
    }

    private boolean isMigrationDialogVisible() {
        return _optionalMigrationDialog.isPresent() && _optionalMigrationDialog.get().isVisible();
    }

    /**
     * @return whether the Fabric tool window is registered with the tool window manager.
     */
    private boolean isFabricToolWindowPresent() {
        return Arrays.asList(_toolWindowManagerEx.getToolWindowIds()).contains("Fabric");
    }

}
