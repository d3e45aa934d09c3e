/*
 * A read-only, transparent styled text pane that centres its paragraphs and reports a preferred
 * height measured by wrapping its text at its current width, plus padding.
 */
package com.crashlytics.swing;

import java.awt.Dimension;

import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ErrorTextArea extends JTextPane {

  // amount of padding added to the preferred height
  private static final int Y_PADDING = 6;

  public ErrorTextArea() {
    setOpaque(false);
    setBackground(UiConstants.ERROR_TEXT_AREA_COLOR);
    setEditable(false);
    setFont(UiConstants.ERROR_TEXT_AREA_FONT);

    // set it to be centered
    StyledDocument doc = getStyledDocument();
    SimpleAttributeSet center = new SimpleAttributeSet();
    StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
    doc.setParagraphAttributes(0, doc.getLength(), center, false);
  }

  @Override
  public Dimension getPreferredSize() {
    final int width = getWidth();
    // Resizing to the current width with a very large height makes the pane wrap its text at that
    // width, so the superclass then reports the height of the wrapped text; asking for the
    // preferred size resizes the component as a side effect.
    setSize(width, 100000);
    return new Dimension(width, super.getPreferredSize().height + Y_PADDING);
  }
}
