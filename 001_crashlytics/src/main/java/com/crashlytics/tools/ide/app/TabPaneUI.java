/*
 * Paints a tab bar whose tabs are packed against the right edge, with no tab backgrounds, focus
 * rings or label shifts. The selected tab gets an underline and a two-pixel nub below its centre.
 * setX stores a starting span and setCurrentAnimationTimingValue a progress value, and each paint
 * of the selected tab's border slides the underline from that span toward the tab's own edges. One
 * separator line under the tab area stands in for a content border.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.UiConstants;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

public class TabPaneUI extends BasicTabbedPaneUI {
  /**
   * Gap between the tabs and the separator: the bottom tab inset and the separator's y offset both
   * use it.
   */
  private static final int SEPARATOR_OFFSET = 3;
  /**
   * Underline and nub rows are measured down from the tab height h, not from the tab's y; the nub
   * sits one row below the line.
   */
  private static final int SELECTOR_OFFSET = 5;
  private static final int SELECTOR_NUB_OFFSET = 6;
  private static final int CONTENT_AREA_HEIGHT_OFFSET = 14;

  /**
   * One Insets object is returned for every tab, so changing it would change all tabs.
   */
  private static final Insets TAB_INSETS = new Insets(0, 10, SEPARATOR_OFFSET, 10);

  public static final int TAB_OFFSET_LEFT = 5;
  public static final int TAB_OFFSET_RIGHT = 5;

  private double _animationTimingFraction = 0;
  private int _x0 = 0;
  private int _xN = 0;

  public void setCurrentAnimationTimingValue(double value) {
    _animationTimingFraction = value;
  }

  public void setX(int x0, int xN) {
    _x0 = x0;
    _xN = xN;
  }

  @Override
  protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
    // not used
  }

  /**
   * Progress v of 0 puts the line on x0..xN and 1 puts it on the tab's own ends. Example: x=100,
   * w=60, x0=20, xN=80, v=0.5 gives ends 105 and 160 and distances 42 and 40 (the casts truncate),
   * so the line runs from 63 to 120 and the nub sits at 91-92.
   */
  private static void highlight(Graphics g, int x, int w, int h, double v, int x0, int xN) {
    int x1Final = x + TAB_OFFSET_LEFT;
    int x2Final = x1Final + w - TAB_OFFSET_RIGHT;
    int x1Distance = (int) ((x1Final - x0) * (1 - v));
    int x2Distance = (int) ((x2Final - xN) * (1 - v));
    int mid = (x1Final-x1Distance+x2Final-x2Distance)/2;
    int x1Current = x1Final-x1Distance;
    int x2Current = x2Final-x2Distance;
    g.setColor(UiConstants.BUTTON_HOVER_BACKGROUND);
    g.drawLine(x1Current, h+SELECTOR_OFFSET, x2Current, h+SELECTOR_OFFSET);
    g.drawLine(mid, h+SELECTOR_NUB_OFFSET, mid+1, h+SELECTOR_NUB_OFFSET);
  }

  @Override
  protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
    // Unselected tabs get no border at all.
    if (!isSelected) return;

    highlight(g, x, w, h, _animationTimingFraction, _x0, _xN);
  }

  @Override
  protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
    // turn off focus indicator
  }

  @Override
  protected int getTabLabelShiftY(int tabPlacement, int tabIndex, boolean isSelected) {
    // Zero keeps the base class from nudging the selected tab's label.
    return 0;
  }

  @Override
  protected int getTabLabelShiftX(int tabPlacement, int tabIndex, boolean isSelected) {
    return 0;
  }

  @Override
  protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
    int width = tabPane.getWidth();
    Insets insets = tabPane.getInsets();
    int x = insets.left;
    int y = insets.top + calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight) + SEPARATOR_OFFSET;
    int w = width - insets.right - insets.left;

    // draw line separating content from tab bar
    g.setColor(UiConstants.SEPARATOR_COLOR);
    g.drawLine(x, y, w, y);
  }

  @Override
  protected Insets getContentBorderInsets(int tabPlacement) {
    // The base insets are cloned before top is zeroed, so the object the superclass returns keeps
    // its value.
    Insets insets = (Insets) super.getContentBorderInsets(tabPlacement).clone();
    insets.top = 0;
    return insets;
  }

  @Override
  protected Insets getTabInsets(int tabPlacement, int tabIndex) {
    return TAB_INSETS;
  }

  private boolean isVerticalTabPlacement(int tabPlacement) {
    return tabPlacement == SwingConstants.LEFT || tabPlacement == SwingConstants.RIGHT;
  }

  /**
   * Sets tab currentTabIndex's x so its right edge meets the next tab's left edge. The last tab's
   * right edge meets the pane's right inset plus the tab area's right inset, so the next tab must
   * already be placed. Example: width 400, right insets 0 and 2, tab widths 60 and 80 give x=318
   * for the last tab and x=258 for the one before it.
   */
  private void shiftX(Rectangle[] rects, int lastTabIndex, int currentTabIndex) {
    Insets insets = tabPane.getInsets();
    Dimension size = tabPane.getSize();
    rects[currentTabIndex].x = (currentTabIndex < lastTabIndex) ?
        rects[currentTabIndex + 1].x - rects[currentTabIndex].width :
        size.width - (insets.right + tabAreaInsets.right) - rects[currentTabIndex].width;
  }

  @Override
  protected LayoutManager createLayoutManager() {
    return new TabbedPaneLayout() {
      @Override
      protected void calculateTabRects(int tabPlacement, int tabCount) {
        super.calculateTabRects(tabPlacement, tabCount);

        // Left or right tabs are stacked vertically, so the horizontal shift does not apply.
        if (isVerticalTabPlacement(tabPlacement)) {
          return;
        }

        // right-align the tabs, starting from the last one
        for (int i = tabCount - 1; i >= 0; i--) {
          shiftX(rects, tabCount - 1, i);
        }
      }

      @Override
      protected Dimension calculateSize(boolean minimum) {
        Dimension d = super.calculateSize(minimum);
        // The base layout uses this for both the preferred and the minimum size, so both lose 14
        // pixels of height.
        d.height -= CONTENT_AREA_HEIGHT_OFFSET;
        return d;
      }
    };
  }
}
