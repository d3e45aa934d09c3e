package com.crashlytics.swing.borders;

import com.crashlytics.swing.UiConstants;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * The separator under a row of a list: one line in the separator color along the bottom edge.
 */
@SuppressWarnings("serial")
public class RowBorder extends AbstractBorder {

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    g.setColor(UiConstants.SEPARATOR_COLOR);
    g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
  }

  @Override
  public Insets getBorderInsets(Component c, Insets insets) {
    insets.set(0, 0, 1, 0);
    return insets;
  }
}
