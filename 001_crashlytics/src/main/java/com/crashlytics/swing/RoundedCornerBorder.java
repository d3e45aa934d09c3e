/*
 * Paints an antialiased rounded outline with the given stroke, and reserves insets large enough to
 * keep content clear of the line and its curved corners.
 */
package com.crashlytics.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * A line of the given color and thickness around the component, with corners rounded by the given
 * radius.
 */
@SuppressWarnings("serial")
public class RoundedCornerBorder extends AbstractBorder {
  private final Color _color;
  private final int _radius;
  private final float _thickness;

  public RoundedCornerBorder(Color color, int radius, float thickness) {
    _color = color;
    _radius = radius;
    _thickness = thickness;
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setColor(_color);
    g2.setStroke(new BasicStroke(_thickness));
    // Half the stroke lies outside the path, so the shape moves in by that half, rounded up:
    // thickness 3 gives 2.
    int inset = (int) Math.ceil(_thickness / 2);
    // drawRoundRect takes arc diameters, hence twice the radius.
    g2.drawRoundRect(x + inset, y + inset, width - 2 * inset - 1, height - 2 * inset - 1, _radius * 2, _radius * 2);
    g2.dispose();
  }

  @Override
  public Insets getBorderInsets(Component c, Insets insets) {
    // Thickness 2 and radius 8 give 2 + 4 = 6 pixels on every side.
    int inset = (int) Math.ceil(_thickness) + _radius / 2;
    insets.set(inset, inset, inset, inset);
    return insets;
  }
}
