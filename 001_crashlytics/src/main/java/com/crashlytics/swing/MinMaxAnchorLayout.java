/*
 * Lays out one component: it fills the container's height, its width is clamped between its own
 * minimum and maximum width, and an Anchor places it at the left, centre or right. The component
 * and its Anchor are stored by the constraint-based add, cleared by remove, and read by the size
 * queries and by layoutContainer. Adding a second component replaces the first.
 */
package com.crashlytics.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;

/**
 * A layout manager that resizes a single component to be within some range, and aligns it.
 *
 */
public class MinMaxAnchorLayout implements LayoutManager2 {

  /**
   * Each anchor gets the already clamped size and only chooses the x position; y is 0 and the
   * height is the container's.
   */
  enum Anchor {
    LEFT {
      @Override
      public void setComponentBounds(Component component, Dimension containerSize, Dimension componentSize) {
        component.setBounds(0, 0, componentSize.width, containerSize.height);
      }
    },
    CENTER {
      @Override
      public void setComponentBounds(Component component, Dimension containerSize, Dimension componentSize) {
        int horizontalSpace = containerSize.width - componentSize.width;
        // Half the leftover width goes on each side, so a container 300 wide and a component 200
        // wide give x 50. When the component is wider than the container, the space is negative
        // and it overhangs both edges equally.
        component.setBounds(horizontalSpace / 2, 0, componentSize.width, containerSize.height);
      }
    },
    RIGHT {
      @Override
      public void setComponentBounds(Component component, Dimension containerSize, Dimension componentSize) {
        int horizontalSpace = containerSize.width - componentSize.width;
        component.setBounds(horizontalSpace, 0, componentSize.width, containerSize.height);
      }
    };

    public abstract void setComponentBounds(Component component, Dimension containerSize, Dimension componentSize);
  }

  // hmm, ok, so this doesn't actually do that much min or max stuff.

  public static final int MINIMUM_LAYOUT_HEIGHT = 200;

  private Component _component;
  private Anchor _constraints;

  @Override
  public void addLayoutComponent(Component comp, Object constraints) {
    // Only an Anchor is accepted, because layoutContainer dispatches on it; anything else, null
    // included, throws.
    if (!(constraints instanceof Anchor)) {
      throw new IllegalArgumentException("constraints must be of type Anchor");
    }
    _component = comp;
    _constraints = (Anchor) constraints;
  }

  @Override
  public void addLayoutComponent(String name, Component comp) {
    throw new UnsupportedOperationException("A component must be added with constraints");
  }

  @Override
  public Dimension maximumLayoutSize(Container target) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  @Override
  public float getLayoutAlignmentX(Container target) {
    return 0.5f;
  }

  @Override
  public float getLayoutAlignmentY(Container target) {
    return 0.5f;
  }

  @Override
  public void invalidateLayout(Container target) {
  }

  @Override
  public void removeLayoutComponent(Component comp) {
    if (_component == comp) {
      _component = null;
      _constraints = null;
    }
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    Dimension compPrefSize = _component == null ? new Dimension(1, 1) : _component.getPreferredSize();
    return new Dimension(compPrefSize.width, compPrefSize.height);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    Dimension compMinSize = _component == null ? new Dimension(1, 1) : _component.getMinimumSize();
    // The minimum height is the fixed 200 whatever the component is, while the width follows the
    // component's minimum; with no component a width of 1 is used.
    return new Dimension(compMinSize.width, MINIMUM_LAYOUT_HEIGHT);
  }

  @Override
  public void layoutContainer(Container parent) {
    if (_component == null) {
      return;
    }

    synchronized (parent.getTreeLock()) {
      Dimension parentSize = parent.getSize();

      if ((parentSize.height <= 0) || (parentSize.width <= 0)) {
        return;
      }

      // Example: a container 300 wide with a minimum of 100 and a maximum of 200 gives width 200;
      // a container 80 wide gives width 100, so the minimum wins even when it exceeds the
      // container.
      Dimension compMinSize = _component.getMinimumSize();
      Dimension compMaxSize = _component.getMaximumSize();

      // Height always fills the container; only the width is clamped.
      int compClampedWidth = clamp(parentSize.width, compMinSize.width, compMaxSize.width);

      Dimension compClampedSize = new Dimension(compClampedWidth, parentSize.height);

      _constraints.setComponentBounds(_component, parentSize, compClampedSize);
    }
  }

  private static int clamp(int val, int min, int max) {
    // If min exceeds max the result is min, because the outer max is applied last.
    return Math.max(min, Math.min(max, val));
  }
}
