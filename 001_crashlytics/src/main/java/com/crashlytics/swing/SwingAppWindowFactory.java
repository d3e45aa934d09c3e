/*
 * Builds an AppWindow on the Swing event thread and passes it to a callback, either standalone or
 * owned by a given window; without a display the failure is logged and the callback is not called.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.AppWindowFactory;
import com.crashlytics.tools.utils.Callback;

import java.awt.HeadlessException;
import java.awt.Window;

import javax.swing.SwingUtilities;

/*
 * Implements AppWindowFactory's interface for using java.awt.Window classes
 */
public class SwingAppWindowFactory implements AppWindowFactory {
  /**
   * Optional owner window; when null, each created window stands alone.
   */
  private Window _window;

  public SwingAppWindowFactory(Window window) {
    _window = window;
  }

  public void createWindow(final Callback<AppWindow> appWindowListener, final AndroidIde ide) {
    // Deferred to the event thread, so this method returns before the window exists.
    SwingUtilities.invokeLater(
        new Runnable() {
          public void run() {
            try {
              AppWindow appWindow;

              if (_window == null) {
                appWindow = new AppWindow(ide, ide.getReleaseNotesManager());
                // Without an owner, keeping it on top stops it hiding behind the IDE.
                appWindow.setAlwaysOnTop(true);
              } else {
                appWindow = new AppWindow(_window, ide, ide.getReleaseNotesManager());
              }
              appWindowListener.call(appWindow);
            } catch (HeadlessException e) {
              DeveloperTools.logW("Crashlytics could not show the shell.", e);
            }
          }
        });
  }
}
