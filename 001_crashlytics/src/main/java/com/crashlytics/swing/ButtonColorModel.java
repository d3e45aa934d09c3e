/*
 * Picks a color from a button's current state. Disabled takes priority over pressed, and pressed
 * over hover.
 */
package com.crashlytics.swing;

import java.awt.Color;

import javax.swing.ButtonModel;

public class ButtonColorModel {
  private final Color _normal;
  private final Color _disabled;
  private final Color _pressed;
  private final Color _hover;
  
  public ButtonColorModel(Color normal, Color disabled, Color pressed, Color hover) {
    _normal = normal;
    _disabled = disabled;
    _pressed = pressed;
    _hover = hover;
  }
  
  /**
   * Example: an enabled button pressed while hovered returns the pressed color.
   */
  public Color getColor(ButtonModel model) {
    if (!model.isEnabled()) {
      return _disabled;
    }
    if (model.isPressed()) {
      return _pressed;
    }
    if (model.isRollover()) {
      return _hover;
    }
    return _normal;
  }
}
