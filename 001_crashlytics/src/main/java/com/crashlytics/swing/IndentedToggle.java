/*
 * Draws a text label as a toggle whose rounded background shows its state: a flat light fill when
 * selected, and an inset look when only hovered. Callers drive it through the ToggleMode methods,
 * and each call to setHover or setSelected stores the flag and repaints. The static create methods
 * build one toggle per given name, keeping the order of the collection.
 */
package com.crashlytics.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class IndentedToggle extends JLabel implements ToggleMode {

  /**
   * Fill for the selected state.
   */
  private Color _lightColor;
  /**
   * Main fill for the hovered, unselected state, drawn over the shadow color.
   */
  private Color _darkColor;
  /**
   * Shows as a 2-pixel strip along the top edge of a hovered, unselected toggle.
   */
  private Color _shadowColor;
  private boolean _isHovering = false;
  private boolean _isSelected = false;
  private String _name;

  /**
   * Buttons that use color to identify which is selected and which is not.
   */
  public IndentedToggle(String name, Color lightColor, Color darkColor, Color shadowColor) {
    super(name, SwingConstants.CENTER);
    _lightColor = lightColor;
    _darkColor = darkColor;
    _shadowColor = shadowColor;
    _name = name;
  }

  public IndentedToggle(String name) {
    this(name,
            UiConstants.TOGGLE_DEFAULT_LIGHT,
            UiConstants.TOGGLE_DEFAULT_DARK,
            UiConstants.TOGGLE_DEFAULT_SHADOW);
  }

  /**
   * Uses the toggle font and white text.
   */
  public static Collection<ToggleMode> create(Collection<String> toggleNames) {
    return create(UiConstants.TOGGLE_FONT, Color.white, toggleNames);
  }

  /**
   * Each toggle gets the default colors from UiConstants; the font and color arguments only set
   * the text. The size is set to the preferred size here so each label already has a size before
   * any layout runs. An empty collection gives an empty list.
   */
  public static Collection<ToggleMode> create(Font font, Color color, Collection<String> toggleNames) {
    List<ToggleMode> toggles = new LinkedList<ToggleMode>();
    for (String modeName : toggleNames) {
      IndentedToggle toggleLabel = new IndentedToggle(modeName);
      toggleLabel.setSize(toggleLabel.getPreferredSize());
      toggleLabel.setOpaque(false);
      toggleLabel.setFont(font);
      toggleLabel.setForeground(color);
      toggles.add(toggleLabel);
    }
    return toggles;
  }

  @Override
  public void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    Dimension size = getSize();
    if (_isSelected) {
      Color oldColor = g2.getColor();
      g2.setColor(_lightColor);
      g2.fillRoundRect(0, 0, size.width, size.height, 8, 8);
      // Same color as the first fill, starting 2 pixels lower but ending at the same bottom edge.
      g2.fillRoundRect(0, 2, size.width, size.height - 2, 8, 8);
      g2.setColor(oldColor);
    }
    // Selection wins over hover, so a selected toggle never shows the inset look. The dark fill
    // starts 2 pixels lower than the shadow fill and ends at the same bottom edge, which leaves
    // the shadow visible only along the top.
    if (!_isSelected && _isHovering) {
      Color oldColor = g2.getColor();
      g2.setColor(_shadowColor);
      g2.fillRoundRect(0, 0, (int) size.getWidth(), (int) size.getHeight(), 8, 8);
      g2.setColor(_darkColor);
      g2.fillRoundRect(0, 2, (int) size.getWidth(), (int) size.getHeight() - 2, 8, 8);
      g2.setColor(oldColor);
    }
    // Runs after the fills so the label text draws on top of them.
    super.paintComponent(g);
  }

  @Override
  public String getName() {
    // Returns the name given to the constructor.
    return _name;
  }

  @Override
  public void setHover(final boolean state) {
    _isHovering = state;
    repaint();
  }

  @Override
  public void setSelected(final boolean state) {
    _isSelected = state;
    repaint();
  }

  @Override
  public JComponent getView() {
    return this;
  }
}
