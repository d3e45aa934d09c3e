/*
 * Paints a check-box icon as a filled, outlined rounded square, and adds a check mark when the
 * button is selected. Each of the three colours is looked up from its ButtonColorModel against the
 * check box's current ButtonModel, so colours can follow the button's state. The check-mark path
 * is built once in the constructor, scaled to the size, and shifted to the icon's position at
 * paint time.
 */
package com.crashlytics.swing;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.io.Serializable;
import java.util.Collections;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.plaf.UIResource;

/**
 * An attempt to implement the look of the more visible Twitter check box.
 */
public class ColoredCheckBoxIcon implements Icon, UIResource, Serializable {

  /**
   * Reported as both width and height, but the drawn box is smaller by _margin.
   */
  private final int _size;
  private final int _roundedCorner;
  private final int _margin;
  /**
   * Check mark in icon-local coordinates; for size 20 it runs (4.2,7.2) to (6.2,10.2) to
   * (12.2,4.2).
   */
  private final GeneralPath _path = new GeneralPath();
  private final ButtonColorModel _outlineModel;
  private final ButtonColorModel _fillModel;
  private final ButtonColorModel _checkModel;

  /**
   * Uses the colour models defined in UiConstants for outline, fill and check.
   */
  public static ColoredCheckBoxIcon createTwitterCheckBoxIcon(int size) {
    return new ColoredCheckBoxIcon(size, UiConstants.BUTTON_BORDER_COLOR,
        UiConstants.BUTTON_BACKGORUND_COLOR, UiConstants.BUTTON_TEXT_COLOR);
  }

  public ColoredCheckBoxIcon(int size, ButtonColorModel outlineModel,
      ButtonColorModel fillModel, ButtonColorModel checkModel) {
    _size = size;
    _outlineModel = outlineModel;
    _fillModel = fillModel;
    _checkModel = checkModel;
    // Both use integer truncation; for size 20 the corner arc and margin are 4, so the box is 16
    // by 16.
    _roundedCorner = (int) (0.2 * _size);
    _margin = (int) (0.2 * _size);
    _path.moveTo(size * 0.21, size * 0.36);
    _path.lineTo(size * 0.31, size * 0.51);
    _path.lineTo(size * 0.61, size * 0.21);
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    // The component must be a JCheckBox, since its model decides the colours and whether to draw
    // the check; any other component fails this cast.
    JCheckBox cb = (JCheckBox) c;
    ButtonModel model = cb.getModel();
    // Works on a copy so the antialiasing and stroke changes never reach the caller's Graphics;
    // the copy is disposed at the end.
    Graphics2D g2d = (Graphics2D) g.create();
    g2d.addRenderingHints(Collections.singletonMap(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON));
    // Fill is painted before the outline so the outline stays visible on top.
    g2d.setColor(_fillModel.getColor(model));
    g2d.fillRoundRect(x, y, _size - _margin, _size - _margin, _roundedCorner, _roundedCorner);
    g2d.setColor(_outlineModel.getColor(model));
    g2d.setStroke(new BasicStroke(1));
    g2d.drawRoundRect(x, y, _size - _margin, _size - _margin, _roundedCorner, _roundedCorner);
    if (model.isSelected()) {
      g2d.setColor(_checkModel.getColor(model));
      drawCheck(c, g2d, x, y);
    }
    g2d.dispose();
  }

  private void drawCheck(Component c, Graphics2D g2d, int x, int y) {
    // The path was built at the origin, so it is moved to the icon's x and y for this paint.
    Shape shape = AffineTransform.getTranslateInstance(x, y).createTransformedShape(_path);
    Stroke stroke = g2d.getStroke();
    // A 2-pixel stroke with round caps gives the check mark its weight; the previous stroke is put
    // back afterwards.
    g2d.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
    g2d.draw(shape);
    g2d.setStroke(stroke);
  }

  @Override
  public int getIconWidth() {
    return _size;
  }

  @Override
  public int getIconHeight() {
    return _size;
  }

}
