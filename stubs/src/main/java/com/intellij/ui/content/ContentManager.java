// Stand-in for the IDE: a tool window's contents, shown one below the other in one panel.
package com.intellij.ui.content;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ContentManager {
  private static final ContentFactory FACTORY = new ContentFactory();

  private final JPanel _component = new JPanel(new BorderLayout());

  public ContentFactory getFactory() {
    return FACTORY;
  }

  public void addContent(Content content) {
    _component.add(content.getComponent(), _component.getComponentCount() == 0 ? BorderLayout.CENTER : BorderLayout.SOUTH);
    _component.revalidate();
    _component.repaint();
  }

  public void removeAllContents(boolean dispose) {
    _component.removeAll();
    _component.revalidate();
    _component.repaint();
  }

  /**
   * @return the panel that holds the contents
   */
  public JComponent getComponent() {
    return _component;
  }
}
