package com.crashlytics.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks {@link CollapsiblePanel}s top to bottom. Every panel gets its header height; the height
 * left over is shared out by each panel's expanded amount, so the one expanded panel fills the
 * rest of the container, and two panels trade it while the selection changes. Other components
 * keep their preferred height. The preferred height counts the headers only, as the expanded
 * panel takes whatever height the container gets. Constraints are ignored.
 */
public class AccordionLayout implements LayoutManager {
  private static final int HEADER = CollapsiblePanel.HEADER_HEIGHT;

  @Override
  public void addLayoutComponent(String name, Component comp) {
  }

  @Override
  public void removeLayoutComponent(Component comp) {
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    Insets insets = parent.getInsets();
    int width = 0;
    int height = 0;
    for (Component c : parent.getComponents()) {
      Dimension d = c.getPreferredSize();
      width = Math.max(width, d.width);
      height += (c instanceof CollapsiblePanel) ? HEADER : d.height;
    }
    return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    // The accordion takes whatever size its container gives it; a tool window may be narrower
    // than the longest line of a panel.
    return new Dimension(0, 0);
  }

  @Override
  public void layoutContainer(Container parent) {
    synchronized (parent.getTreeLock()) {
      Insets insets = parent.getInsets();
      int width = parent.getWidth() - insets.left - insets.right;
      int fixed = 0;
      for (Component c : parent.getComponents()) {
        fixed += (c instanceof CollapsiblePanel) ? HEADER : c.getPreferredSize().height;
      }
      int free = Math.max(0, parent.getHeight() - insets.top - insets.bottom - fixed);
      int y = insets.top;
      for (Component c : parent.getComponents()) {
        int height = (c instanceof CollapsiblePanel)
            ? HEADER + (int) Math.round(free * ((CollapsiblePanel) c).getContentVisibilityRatio())
            : c.getPreferredSize().height;
        c.setBounds(insets.left, y, width, height);
        y += height;
      }
    }
  }
}
