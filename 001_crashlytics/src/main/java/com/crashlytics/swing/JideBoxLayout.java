package com.crashlytics.swing;

import java.awt.Container;

/**
 * The box layout of the JIDE common layer (jide-oss), under the name the kit and feature rows use:
 * components added with {@link #FIX} keep their preferred size along the axis, those added with
 * {@link #VARY} share what is left.
 */
@SuppressWarnings("serial")
public class JideBoxLayout extends com.jidesoft.swing.JideBoxLayout {

  public JideBoxLayout(Container target, int axis) {
    super(target, axis);
  }

  public JideBoxLayout(Container target, int axis, int gap) {
    super(target, axis, gap);
  }
}
