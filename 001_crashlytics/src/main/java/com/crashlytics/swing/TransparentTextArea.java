package com.crashlytics.swing;

import javax.swing.JTextArea;

/**
 * A text area that paints no background, so the page shows through; its text and caret are in
 * the primary text color.
 */
@SuppressWarnings("serial")
public class TransparentTextArea extends JTextArea {

  public TransparentTextArea() {
    setOpaque(false);
    setBackground(UiConstants.COLOR_TRANSPARENT);
    setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    setCaretColor(UiConstants.COLOR_TEXT_PRIMARY);
    setDisabledTextColor(UiConstants.COLOR_TEXT_DISABLED);
  }
}
