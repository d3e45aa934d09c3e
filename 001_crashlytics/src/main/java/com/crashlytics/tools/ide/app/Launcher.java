package com.crashlytics.tools.ide.app;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.ReleaseNotesListener;
import com.crashlytics.tools.android.StageableReleaseNotes;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.google.common.base.Optional;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

/**
 * A <code>Launcher</code> manages showing and hiding the Crashlytics shell
 * for a <code>LaunchWidget</code>.
 * <p/>
 * Launchers are created through the <code>createLauncher</code> method.
 */
public class Launcher implements ReleaseNotesListener {
  /**
   * Calls that pass a delay write this flag from a background thread; reads happen on the event
   * thread in shellLostFocus.
   */
  private final LaunchWidget _widget;
  private final AndroidIde _ide;
  private AppWindow _appWindow;
  /**
   * Starts true, and killShell sets it back to true, so the shell hides on focus loss unless a
   * caller turns that off.
   */
  private volatile boolean _hideOnDeactivate = true;

  /**
   * Create a <code>Launcher</code> that ties the given <code>LaunchWidget</code>
   * to the given <code>AppWindow</code>.
   *
   * @param ide       the <code>AndroidIde</code> you're working with.
   * @param widget    a <code>LaunchWidget</code> that you've made for your IDE,
   *                  or is suitable for this <code>ide</code>
   * @param appWindow the <code>AppWindow</code> the launcher shows and hides
   * @return a new Launcher, ready for use.
   */
  public static Launcher createLauncher(AndroidIde ide, LaunchWidget widget, AppWindow appWindow) {
    return new Launcher(ide, widget, appWindow);
  }

  protected Launcher(AndroidIde ide, LaunchWidget widget, AppWindow appWindow) {
    _widget = widget;
    _ide = ide;
    // Registers before any window exists, so the widget's release-notes icon follows the notes
    // from construction on.
    _ide.getReleaseNotesManager().addReleaseNotesListener(this);

    _appWindow = appWindow;
    // _focusListener is declared further down, but instance field initializers run before the
    // constructor body, so it is already set here.
    _appWindow.addWindowFocusListener(_focusListener);
  }

  /**
   * Returns the <code>AndroidIde</code> associated with this
   * <code>Launcher</code>.
   *
   * @return the <code>AndroidIde</code> associated with this
   */
  protected AndroidIde getIde() {
    return _ide;
  }

  /**
   * Determines if the shell is currently visible.
   *
   * @return <code>true</code> if the shell is currently visible; otherwise,
   *         return <code>false</code>
   */
  public boolean isShellVisible() {
    // _appWindow is null after killShell, so this returns false instead of throwing.
    return (_appWindow != null && _appWindow.getDialog().isVisible());
  }

  /**
   * Asynchronously removes our <code>AppWindow</code> and tells the
   * <code>LaunchWidget</code> that it's been uninstalled, so it can
   * clean itself up.
   */
  public void uninstall() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // The widget is told before killShell, so it still receives the live window rather than
        // null.
        _widget.onWindowUninstalled(_appWindow);
        killShell();
      }
    });
  }

  /**
   * Hides the Crashlytics shell when it loses focus, unless hiding on
   * deactivation is turned off.
   */
  protected void shellLostFocus() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // The flag and visibility are read when this task runs on the event thread, not when focus
        // was lost.
        if (_hideOnDeactivate && isShellVisible()) {
          hideShell();
        }
      }
    });
  }

  private final WindowFocusListener _focusListener = new WindowFocusListener() {
    @Override
    public void windowLostFocus(WindowEvent e) {
      shellLostFocus();
    }

    @Override
    public void windowGainedFocus(WindowEvent e) {
    }
  };

  /**
   * Returns the current state of the hide-on-deactivate flag, which determines
   * if the shell should be hidden when it loses focus.
   *
   * @return <code>true</code> if the shell should hide itself when it loses
   *         focus; <code>false</code> if the shell should keep itself open no
   *         matter what
   */
  public boolean getHideOnDeactivate() {
    return _hideOnDeactivate;
  }

  /**
   * Turns off (or on) the shell hiding when it loses focus.
   *
   * @param hide whether or not to hide
   * @param delay the delay in milliseconds before the flag is changed
   */
  public void setHideOnDeactivate(final boolean hide, final long delay) {
    // Zero or a negative delay sets the flag at once on the calling thread.
    if (delay <= 0) { // no delay
      _hideOnDeactivate = hide;
    } else {
      // Each delayed call starts its own thread, so with overlapping calls the value from the
      // thread that wakes last wins. An interrupted sleep sets the value early.
      new Thread(new Runnable() {
        @Override public void run() {
          try {
            Thread.sleep(delay);
          } catch (InterruptedException e) {
            // nothing to do; just set the value immediately below.
          }
          _hideOnDeactivate = hide;
        }
      }, "Crashlytics Launcher Hider").start();
    }
  }

  /**
   * Shows the <code>AppWindow</code> for this <code>Launcher</code>.
   *
   * @param parent the parent <code>Window</code> for this
   */
  public void asyncShowShell(final Window parent) {
    asyncShowShell(parent, Optional.<Kit>absent());
  }

  private void asyncShowShell(final Window parent, Optional<Kit> kit) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        showShell(parent, kit);
      }
    });
  }

  /**
   * Hides the <code>AppWindow</code> for this <code>Launcher</code> if it was
   * previously visible.
   */
  public void asyncHideShell() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        hideShell();
      }
    });
  }

  /**
   * Needs a live _appWindow, so this must not run after killShell. The dialog is shown before its
   * anchor is set, and the widget is told before a given kit's install flow is asked for.
   */
  private void showShell(Window parent, Optional<Kit> kit) {
    _appWindow.showDialogWithParent(parent);
    Point anchorLocation = _widget.getAnchorLocation();
    _appWindow.setShellAnchorLocation(anchorLocation);
    _widget.onWindowShown(_appWindow);
    if (kit.isPresent()) {
      _appWindow.installKit(kit.get());
    }
  }

  /**
   * Asynchronously shows the shell for the given Kit.
   */
  public void installKit(Window parentWindow, Kit kit) {
    asyncShowShell(parentWindow, Optional.of(kit));
  }

  /**
   * Shows or hides the shell on the event thread. Note that this <b>does not
   * guarantee</b> that the <code>Window</code> will be shown! This is a
   * convenience method, not a directive.
   *
   * @param parent     <code>Window</code> to pull over
   * @param shouldHide <code>true</code> to try to hide the <code>Window</code>;
   *                   <code>false</code> to try to show the <code>Window</code>
   */
  public void setWindowState(final Window parent, final boolean shouldHide) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // Does nothing when the shell is already in the requested state.
        if (isShellVisible() && shouldHide) {
          hideShell();
        } else if (!isShellVisible() && !shouldHide) {
          showShell(parent, Optional.<Kit>absent());
        }
      }
    });
  }

  /**
   * Immediately removes the shell's resources
   */
  public synchronized void killShell() {
    _hideOnDeactivate = true;
    // The focus listener is removed before dispose so no further focus events reach this launcher.
    // The field is nulled last so hideShell still sees the window.
    if (_appWindow != null) {
      hideShell();
      _appWindow.removeWindowFocusListener(_focusListener);
      _appWindow.dispose();
      _appWindow = null;
    }
  }

  private void hideShell() {
    // Does nothing if there is no window or it is already hidden, so onWindowHidden fires only on
    // a real transition.
    if (_appWindow != null && isShellVisible()) {
      _appWindow.hide();
      _widget.onWindowHidden(_appWindow);
    }
  }

  public AppWindow getAppWindow() {
    return _appWindow;
  }

  public boolean allowsUninstall() {
    // Returns the RequestUninstall result. When that is true the widget is left disabled until
    // cancelUninstall re-enables it.
    return new ForegroundWorker(new RequestUninstall()).execute();
  }

  public void cancelUninstall() {
    _widget.setEnabled(true);
  }

  public LaunchWidget getLaunchWidget() {
    return _widget;
  }

  /**
   * Refuses when the window reports it cannot be interrupted. With no window, the uninstall is
   * allowed.
   */
  private class RequestUninstall implements Callable<Boolean> {
    @Override
    public Boolean call() {
      if (_appWindow != null && !_appWindow.isInterruptable()) {
        return false;
      }
      // The page is matched by its id string, so this only hides when a page's getId() returns
      // exactly this text.
      if (_appWindow != null
          && _appWindow.getCurrentPage() != null
          && "FabricMigrationPage".equals(_appWindow.getCurrentPage().getId())) {
        DeveloperTools.logD("Migration Page loaded, requesting a hide.");
        hideShell();
      }
      _widget.setEnabled(false);
      return true;
    }
  }

  @Override public void releaseNotesUpdated(StageableReleaseNotes notes) {
    getLaunchWidget().setUseNewReleaseNotesAvailableIcon(true);
  }

  @Override public void releaseNotesCleared(StageableReleaseNotes notes) {
    getLaunchWidget().setUseNewReleaseNotesAvailableIcon(false);
  }
}
