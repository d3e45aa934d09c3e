package com.crashlytics.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;

import javax.swing.JLayeredPane;

public class ErrorPanelContainerLayout implements LayoutManager2 {

  /**
   * Used twice: as the left inset and, doubled, as the width reduction, so the panel keeps an
   * equal margin on both sides. A 300 px parent gives x = 10 and width 280.
   */
  private static final int ERROR_PANEL_X_OFFSET = 10;

  private Component _contentComponent;
  private Component _errorPanelComponent;

  /**
   * 0 keeps the panel just below the bottom edge and 1 raises it to its full preferred height. The
   * setter does not clamp the value.
   */
  private double _errorPanelShowRatio = 0;

  public void setErrorPanelShowRatio(final double ratio) {
    _errorPanelShowRatio = ratio;
  }

  public double getErrorPanelShowRatio() {
    return _errorPanelShowRatio;
  }

  @Override
  public void addLayoutComponent(final Component comp, final Object constraints) {
    // NOTE: these constraints are confusing, as setLayer on a JLayeredPane also
    // uses integers as constraints, but this is what JLayeredPane expects.
    if (JLayeredPane.DEFAULT_LAYER.equals(constraints)) {
      // A DEFAULT_LAYER constraint marks the full-size content component.
      _contentComponent = comp;
    } else if (JLayeredPane.PALETTE_LAYER.equals(constraints)) {
      _errorPanelComponent = comp;
    } else {
      // Any constraint other than the two layers is rejected.
      throw new IllegalArgumentException(
        "ErrorPanelContainerLayout must be applied to a JLayeredPane");
    }
  }

  @Override
  public void addLayoutComponent(final String name, final Component comp) {
    // ignore, as the other method is used instead
  }

  @Override
  public void removeLayoutComponent(final Component comp) {
    // Matched by identity; a component this layout does not track is ignored.
    if (comp == _contentComponent) {
      _contentComponent = null;
    } else if (comp == _errorPanelComponent) {
      _errorPanelComponent = null;
    }
  }

  @Override
  public Dimension preferredLayoutSize(final Container parent) {
    // Preferred and minimum sizes both follow the parent's current size, so this layout never asks
    // for space of its own.
    return parent.getSize();
  }

  @Override
  public Dimension minimumLayoutSize(final Container parent) {
    return parent.getSize();
  }

  @Override
  public Dimension maximumLayoutSize(final Container target) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  @Override
  public float getLayoutAlignmentX(final Container target) {
    return 0.5f;
  }

  @Override
  public float getLayoutAlignmentY(final Container target) {
    return 0.5f;
  }

  @Override
  public void invalidateLayout(final Container target) {
    // ignore
  }

  @Override
  public void layoutContainer(final Container parent) {
    // Until both components have been added, layout leaves every bound unchanged.
    if (_contentComponent == null || _errorPanelComponent == null) {
      return;
    }

    // the content pane takes up the entire space
    synchronized (parent.getTreeLock()) {
      _contentComponent.setBounds(0, 0, parent.getWidth(), parent.getHeight());

      // okay, so the error panel is 20px less wide than the entire container
      // and it is as tall as it wants, but the bottom edge of the panel is 
      // lined up with the bottom edge of the container.
      final Dimension displayedErrorPanelSize = getDisplayedErrorPanelSize(parent);
      _errorPanelComponent.setBounds(ERROR_PANEL_X_OFFSET,
        getErrorPanelYLoc(parent), displayedErrorPanelSize.width, displayedErrorPanelSize.height);
    }
  }

  private int getErrorPanelWidth(final Container parent) {
    return parent.getWidth() - 2 * ERROR_PANEL_X_OFFSET;
  }

  private Dimension getPreferredErrorPanelSize(final Container parent) {
    return new Dimension(getErrorPanelWidth(parent),
      _errorPanelComponent.getPreferredSize().height);
  }

  private int getErrorPanelYLoc(final Container parent) {
    final int errorPanelHeight = getPreferredErrorPanelSize(parent).height;
    // With a parent height of 400, a panel height of 50 and a ratio of 0.5, the offset is 25 and y
    // = 400 - 25 + 6 = 381. At ratio 0, y = 406, below the visible area.
    final int animationYOffset = (int)(errorPanelHeight * _errorPanelShowRatio);
    return parent.getHeight() - animationYOffset + 6;
  }

  private Dimension getDisplayedErrorPanelSize(final Container parent) {
    // Continuing that example, exactHeight = 400 - 381 + 6 = 31, and max(50, 31) keeps the panel
    // at its preferred 50 px. The panel is moved, never shrunk.
    final int exactHeight = parent.getHeight() - getErrorPanelYLoc(parent) + 6;
    final int displayHeight = Math.max(getPreferredErrorPanelSize(parent).height, exactHeight);
    return new Dimension(getErrorPanelWidth(parent), displayHeight);
  }
}
