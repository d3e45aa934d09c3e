// Stand-in for the IDE: one piece of a tool window's content.
package com.intellij.ui.content;

import javax.swing.JComponent;

public class Content {
  private final JComponent _component;

  Content(JComponent component) {
    _component = component;
  }

  public JComponent getComponent() {
    return _component;
  }
}
