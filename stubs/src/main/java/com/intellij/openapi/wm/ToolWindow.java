// Stand-in for the IDE: a tool window; the host frame shows its content while it is visible.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;

import javax.swing.Icon;

public class ToolWindow {
  private final String _id;
  private final ContentManager _contentManager = new ContentManager();
  private final Runnable _stateChanged;
  private Icon _icon;
  private boolean _visible;

  /**
   * @param stateChanged run after the tool window is shown or hidden, or its icon changes
   */
  public ToolWindow(String id, Runnable stateChanged) {
    _id = id;
    _stateChanged = stateChanged;
  }

  public String getId() {
    return _id;
  }

  public ContentManager getContentManager() {
    return _contentManager;
  }

  public Icon getIcon() {
    return _icon;
  }

  public void setIcon(Icon icon) {
    _icon = icon;
    _stateChanged.run();
  }

  public boolean isVisible() {
    return _visible;
  }

  /**
   * @param runnable run once the window is shown, or null
   */
  public void show(Runnable runnable) {
    setVisible(true, runnable);
  }

  public void hide(Runnable runnable) {
    setVisible(false, runnable);
  }

  private void setVisible(boolean visible, Runnable runnable) {
    _visible = visible;
    _stateChanged.run();
    if (runnable != null) {
      runnable.run();
    }
  }
}
