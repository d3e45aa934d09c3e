/*
 * Paints a navigation button flat. installUI records the button's opaque, border and content-area
 * flags and turns them off, and uninstallUI restores the recorded values, so one UI instance must
 * see both calls for the same button. paint draws a fill over the full bounds when the button is
 * selected, then a centred label whose colour and icon depend on the selection.
 */
package com.crashlytics.swing;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Button UI for the navigation buttons.
 *
 * @param <T> The Button type.
 */
public class NavigationButtonUi<T extends AbstractButton> extends BasicButtonUI {
  private static final Color NORMAL_TEXT_COLOR = Color.LIGHT_GRAY;
  private static final Color SELECTED_TEXT_COLOR = Color.WHITE;

  private static final float SELECTION_OPACITY = 1.0f;
  private static final Color SELECTION_COLOR = UiConstants.APP_TABLE_SELECTION_COLOR;

  @Override
  public void installUI(JComponent c) {
    super.installUI(c);

    T button = (T) c;

    _oldOpaque = button.isOpaque();
    _oldBorderPainted = button.isBorderPainted();
    _oldContentAreaFilled = button.isContentAreaFilled();

    button.setOpaque(false);
    button.setBorderPainted(false);
    button.setContentAreaFilled(false);
  }

  @Override
  public void uninstallUI(JComponent c) {
    T button = (T) c;

    button.setOpaque(_oldOpaque);
    button.setBorderPainted(_oldBorderPainted);
    button.setContentAreaFilled(_oldContentAreaFilled);

    super.uninstallUI(c);
  }

  private boolean _oldOpaque;
  private boolean _oldBorderPainted;
  private boolean _oldContentAreaFilled;

  @Override
  public void paint(Graphics g, JComponent c) {
    T button = (T) c;
    // Drawing on a copy means the rendering hints and translation are thrown away by dispose and
    // don't reach the caller's Graphics.
    Graphics2D g2d = (Graphics2D) g.create();

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    drawSelection(g2d, button);
    drawLabel(g2d, button);

    g2d.dispose();
  }

  private void drawSelection(Graphics2D g2d, T button) {
    if (button.isSelected()) {
      Composite oldComposite = g2d.getComposite();
      // The selection colour is drawn at the given opacity over what lies below, and the previous
      // composite is put back so the label is painted without it.
      g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, SELECTION_OPACITY));
      g2d.setColor(SELECTION_COLOR);
      g2d.fillRect(0, 0, button.getWidth(), button.getHeight());
      g2d.setComposite(oldComposite);
    }
  }

  private void drawLabel(Graphics2D g2d, T button) {
    int yOffset = button.getModel().isPressed() ? 1 : 0;

    // A throwaway JLabel lays out and paints the text and icon; it is never added to the button.
    JLabel label = new JLabel(button.getText(), getIcon(button), SwingConstants.LEFT);
    label.setFont(UiConstants.TEXT_FONT_SMALL);
    label.setForeground(getTextColor(button));

    Dimension labelSize = label.getPreferredSize();
    label.setSize(labelSize);

    // Example: a button 100x30 and a label 60x16 give x 20 and y 7, or y 8 while pressed, so the
    // label drops one pixel during a press.
    int x = (button.getWidth() - (int) labelSize.getWidth()) / 2;
    int y = (button.getHeight() - (int) labelSize.getHeight()) / 2 + yOffset;

    g2d.translate(x, y);
    label.paint(g2d);
    g2d.translate(-x, -y);
  }

  private Color getTextColor(T button) {
    return button.getModel().isSelected() ? SELECTED_TEXT_COLOR : NORMAL_TEXT_COLOR;
  }

  private Icon getIcon(T button) {
    return button.getModel().isSelected() ? button.getSelectedIcon() : button.getIcon();
  }

}
