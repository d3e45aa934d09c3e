/*
 * Icon button whose UI paints the background itself: it fills the whole bounds with a colour
 * chosen by the press and hover state, then does the basic icon painting. updateUI recreates this
 * UI and restyles the button on each call, and rollover is enabled so the hover colour can appear.
 */
package com.crashlytics.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

public class PropertyInputButton extends JButton {

  public PropertyInputButton(Icon icon) {
    super(icon);
  }

  @Override
  public void updateUI() {
    setUI(new BasicButtonUI() {

      @Override
      public void paint(Graphics g, JComponent c) {
        AbstractButton button = (AbstractButton) c;
        g.setColor(colorForState(button));
        g.fillRect(0, 0, button.getWidth(), button.getHeight());
        super.paint(g, c);
      }

      public Color colorForState(AbstractButton button) {
        // Pressed is checked first, so pressing while hovering shows the pressed colour.
        if (button.getModel().isPressed()) {
          return UiConstants.BUTTON_NORMAL_COLOR;
        } else if (button.getModel().isRollover()) {
          return UiConstants.BUTTON_HOVER_BACKGROUND;
        } else {
          return UiConstants.COLOR_CODE_PANE_BACKGROUND_LABS;
        }
      }
    });

    setBorderPainted(false);
    setContentAreaFilled(false);
    setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    setBackground(UiConstants.COLOR_CODE_PANE_BACKGROUND_LABS);
    setFocusPainted(false);
    setOpaque(false);
    setRolloverEnabled(true);
  }

  @Override
  public Dimension getMinimumSize() {
    return squarify(super.getMinimumSize());
  }

  @Override
  public Dimension getMaximumSize() {
    return squarify(super.getMaximumSize());
  }

  private Dimension squarify(Dimension dimension) {
    // Minimum and maximum widths become the height plus 10, so a height of 24 gives a width of 34;
    // the preferred size is left alone.
    dimension.width = dimension.height + 10;
    return dimension;
  }
}
