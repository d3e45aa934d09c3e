/*
 * Flat button that paints its own centred text from a private field. setText only stores that
 * field and repaints; it doesn't pass the text to the superclass. Its preferred size equals the
 * active push image.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.ide.app.Resources;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

public class PageButton extends FlatButton {
  public static final ImageIcon IMG_PUSH_ACTIVE = Resources.createIcon("resources/controls/control.button.push.active.png");

  private String _text;

  public PageButton(String text) {
    super();
    _text = text;
    setEnabled(true);
    setFocusable(false);
    setHorizontalTextPosition(SwingConstants.CENTER);
    setVerticalTextPosition(SwingConstants.CENTER);
    setContentAreaFilled(false);
    setSize(52, 29);
    setPreferredSize(new Dimension(IMG_PUSH_ACTIVE.getIconWidth(), IMG_PUSH_ACTIVE.getIconHeight()));
  }

  @Override
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    g.setColor(getUI().getTextColor(this));
    g.setFont(UiConstants.FONT_DEFAULT);
    FontMetrics fm = g.getFontMetrics();
    Rectangle2D r = fm.getStringBounds(_text, g);
    int x = (getWidth() - (int) r.getWidth()) / 2;
    // Adding the ascent turns the top of the centred text box into a baseline: a height of 29, a
    // text height of 15 and an ascent of 12 give y = 7 + 12 = 19.
    int y = (getHeight() - (int) r.getHeight()) / 2 + fm.getAscent();
    g.drawString(_text, x, y);
  }

  @Override
  public void setText(String text) {
    _text = text;
    repaint();
  }
}
