/*
 * Follows tool window manager state changes and mirrors the Fabric tool window's visibility onto
 * the app window. The _shown flag turns each change into at most one transition. On becoming
 * visible it records migration acceptance, installs a global Ctrl+L logout key dispatcher and
 * shows the app window. On becoming hidden it hides the app window and removes the dispatcher.
 * dispose removes the dispatcher and disposes the app window.
 */
package com.crashlytics.tools.intellij.app;

import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.utils.Callback;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ex.ToolWindowManagerAdapter;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

class ToolWindowShowHideListener extends ToolWindowManagerAdapter {

  private static final KeyStroke CTRL_L_KEY_STROKE =
      KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK);
  /**
   * Used where the completion of the acceptance write is not needed.
   */
  private static final Callback<Void> NOOP_CALLBACK = new Callback<Void>() {
    @Override
    public void call(Void element) {
      // Do nothing we don't really care
    }
  };

  private final ToolWindowManagerEx _toolWindowManagerEx;
  private final ToolWindow _toolWindow;
  private final AppWindow _appWindow;
  private final ToolWindowMigrationManager _toolWindowMigrationManager;
  private boolean _shown = false;

  public ToolWindowShowHideListener(
      ToolWindowManagerEx toolWindowManagerEx,
      ToolWindow toolWindow,
      AppWindow appWindow,
      ToolWindowMigrationManager toolWindowMigrationManager
  ) {
    _toolWindowManagerEx = toolWindowManagerEx;
    _toolWindow = toolWindow;
    _appWindow = appWindow;
    _toolWindowMigrationManager = toolWindowMigrationManager;
  }

  /**
   * Watches for a Ctrl+L key event while the tool window is shown and forces a logout
   * when it sees one. The event is still dispatched elsewhere afterwards.
   */
  private final KeyEventDispatcher _logoutKeyDispatcher = new KeyEventDispatcher() {
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
      boolean result = false;

      // KeyStroke.getKeyStrokeForEvent marks released events as on-release and typed events by
      // character, so only the Ctrl+L key press matches.
      if (CTRL_L_KEY_STROKE.equals(KeyStroke.getKeyStrokeForEvent(e))) {
        _appWindow.forceLogout();
      }

      return result;
    }
  };

  @Override
  public void stateChanged() {
    // Only react when the Fabric tool window exists.
    if (CrashlyticsBridgeImpl.containsFabricToolWindow(_toolWindowManagerEx)) {
      // Opening the tool window by any route counts as accepting migration, so later
      // asyncShowShell calls go straight to the tool window.
      if (!_shown && _toolWindow.isVisible()) {
        _toolWindowMigrationManager.onMigrationAccepted(NOOP_CALLBACK);

        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        manager.addKeyEventDispatcher(_logoutKeyDispatcher);

        _shown = true;
        _appWindow.show();
      } else if (_shown && !_toolWindow.isVisible()) {
        // Clearing the flag lets the next visible state show the app window and add the dispatcher
        // again.
        _shown = false;
        _appWindow.hide();

        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        manager.removeKeyEventDispatcher(_logoutKeyDispatcher);
      }
    }
  }

  /**
   * Removes the logout key dispatcher and disposes the app window.
   */
  public void dispose() {
    KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    manager.removeKeyEventDispatcher(_logoutKeyDispatcher);
    _appWindow.dispose();
  }

}
