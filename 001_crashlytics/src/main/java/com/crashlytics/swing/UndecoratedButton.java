package com.crashlytics.swing;

import java.awt.Cursor;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button drawn only as its icon and text: no border, fill or focus ring, with a hand cursor.
 */
@SuppressWarnings("serial")
public class UndecoratedButton extends JButton {

  public UndecoratedButton(Icon icon) {
    this(null, icon);
  }

  public UndecoratedButton(String text, Icon icon) {
    super(text, icon);
    setBorderPainted(false);
    setContentAreaFilled(false);
    setFocusPainted(false);
    setOpaque(false);
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }
}
