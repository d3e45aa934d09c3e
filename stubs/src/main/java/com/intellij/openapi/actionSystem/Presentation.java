// Stand-in for the IDE: how an action's button looks.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public class Presentation {
  /**
   * Fixed at construction; the IDE's Presentation has setText.
   */
  private String _text;
  private Icon _icon;
  private boolean _enabled = true;

  public Presentation(String text) {
    _text = text;
  }

  public String getText() {
    return _text;
  }

  public Icon getIcon() {
    return _icon;
  }

  public void setIcon(Icon icon) {
    _icon = icon;
  }

  public boolean isEnabled() {
    return _enabled;
  }

  public void setEnabled(boolean enabled) {
    _enabled = enabled;
  }
}
