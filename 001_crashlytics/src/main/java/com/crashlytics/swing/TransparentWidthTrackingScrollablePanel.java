package com.crashlytics.swing;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * A transparent panel for a scroll pane that always takes the viewport's width, so its content
 * wraps to that width and scrolls only vertically.
 */
@SuppressWarnings("serial")
public class TransparentWidthTrackingScrollablePanel extends JPanel implements Scrollable {
  private static final int UNIT_INCREMENT = 16;

  public TransparentWidthTrackingScrollablePanel() {
    setOpaque(false);
  }

  @Override
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  @Override
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    return UNIT_INCREMENT;
  }

  @Override
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    return visibleRect.height;
  }

  @Override
  public boolean getScrollableTracksViewportWidth() {
    return true;
  }

  @Override
  public boolean getScrollableTracksViewportHeight() {
    return false;
  }
}
