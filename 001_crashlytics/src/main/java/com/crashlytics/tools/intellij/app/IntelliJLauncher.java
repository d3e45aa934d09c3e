package com.crashlytics.tools.intellij.app;

import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.LaunchWidget;
import com.crashlytics.tools.ide.app.Launcher;

import java.awt.Component;
import java.awt.Point;

/**
 * Keeps the enabled and updated flags that its launch widget sets, and records when the shell last
 * lost focus.
 */
public class IntelliJLauncher extends Launcher {

  static class IntelliJLaunchWidget implements LaunchWidget {

    private Point _anchorLoc;
    private IntelliJLauncher _launcher;

    IntelliJLaunchWidget() {
      _anchorLoc = new Point(0, 0);
    }

    /**
     * Must be called before setEnabled or setUseNewReleaseNotesAvailableIcon, because both
     * dereference the launcher.
     */
    void setLauncher(IntelliJLauncher launcher) {
      _launcher = launcher;
    }

    /**
     * Sets the anchor location associated with the underlying widget this object provides
     * an alternate interface for.
     *
     * @param x The widget's screen-coordinate x-value.
     * @param y The widget's screen-coordinate y-value.
     */
    public void setAnchorLocation(int x, int y) {
      _anchorLoc = new Point(x, y);
    }

    @Override
    public void onWindowShown(AppWindow window) {
    }

    @Override
    public void onWindowHidden(AppWindow window) {
    }

    @Override
    public void onWindowUninstalled(AppWindow window) {
      // Once its window is uninstalled, the launcher stays disabled.
      setEnabled(false);
    }

    @Override
    public Point getAnchorLocation() {
      // Returns a copy, so callers cannot change the stored anchor.
      return new Point(_anchorLoc);
    }

    @Override
    public void setEnabled(boolean enabled) {
      _launcher.setEnabled(enabled);
    }

    @Override
    public void setUseNewReleaseNotesAvailableIcon(boolean newReleaseNotesAvailable) {
      _launcher.setUpdated(newReleaseNotesAvailable);
    }
  }

  private boolean _enabled;
  private boolean _updated;
  private long _lastLostFocus;

  IntelliJLauncher(AndroidIde aide, IntelliJLaunchWidget widget, AppWindow appWindow) {
    super(aide, widget, appWindow);
    _enabled = true;
    _updated = false;
    _lastLostFocus = 0L;
  }

  @Override
  protected void shellLostFocus() {
    // The timestamp is taken before the superclass handles the focus loss, so anything reached
    // from there already sees the new time.
    _lastLostFocus = System.currentTimeMillis();
    super.shellLostFocus();
  }

  long getTimeSinceLostFocus() {
    // Until the first focus loss, _lastLostFocus is 0, so this returns the whole current epoch
    // time in milliseconds.
    return System.currentTimeMillis() - _lastLostFocus;
  }

  /**
   * Finds the location of the given component on screen and sets the launch widget
   * anchor location to be at the center of the component's x-axis and the component's bottom.
   *
   * @param component The component that triggered the launch event.
   */
  public void setWidgetComponent(Component component) {
    // For example, a component at screen (100, 200) with size 40x30 gives an anchor of (120, 230).
    // With an odd width, integer division drops the half pixel.
    int x = component.getLocationOnScreen().x + component.getWidth() / 2;
    int y = component.getLocationOnScreen().y + component.getHeight();
    ((IntelliJLaunchWidget) getLaunchWidget()).setAnchorLocation(x, y);
  }

  private void setEnabled(boolean enabled) {
    _enabled = enabled;
  }

  public boolean getEnabled() {
    return _enabled;
  }

  private void setUpdated(boolean updated) {
    _updated = updated;
  }

  public boolean getUpdated() {
    return _updated;
  }

}
