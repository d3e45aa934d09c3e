/*
 * Makes MigLayout act like a one-row or one-column box: "nogrid" puts every component in one line,
 * "fill" with zero gaps and insets lets them reach the edges, and the constant strings give each
 * component its grow weights.
 */
package com.crashlytics.swing;

import java.awt.LayoutManager;

import net.miginfocom.swing.MigLayout;

public class MigBoxLayout {
  public static String FIX_Y = "grow 100 0, shrink 0 0, gap 0 0 0 0";
  public static String FIX_X = "grow 0 100, shrink 0 0, gap 0 0 0 0";

  public static String FLEXIBLE = "grow 100 100, shrink 0 0, gap 0 0 0 0";
  public static String VARY = "grow 100 100, gap 0 0 0 0";
  /**
   * As FIX_Y, but the width may shrink to the container's, so that an HTML label wraps its text.
   */
  public static String WRAP_Y = "grow 100 0, gap 0 0 0 0";

  private static final String BOX_LAYOUT_DEFAULTS = "nogrid, fill, gap 0 0, insets 0";

  public static MigLayout createYAxisLayout() {
    return new MigLayout(BOX_LAYOUT_DEFAULTS + ", flowy", "", "[grow]");
  }

  public static LayoutManager createYAxisLayout(int padding) {
    // The padding becomes the gap before and after the single growing column, so 5 gives
    // "5[grow]5".
    return new MigLayout(BOX_LAYOUT_DEFAULTS + ", flowy", padding + "[grow]" + padding);
  }

  public static MigLayout createXAxisLayout() {
    return new MigLayout(BOX_LAYOUT_DEFAULTS, "[grow]", "");
  }
}
