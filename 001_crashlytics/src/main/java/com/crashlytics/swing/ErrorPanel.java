/*
 * Paints the error box as a filled, outlined rounded rectangle around padded text, and clicks on
 * the box or its text ask the container to toggle the panel.
 */
package com.crashlytics.swing;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The error box that an {@link ErrorPanelContainer} slides up over its content. It shows the error
 * text, centred and wrapped; a click on it slides it away again.
 */
@SuppressWarnings("serial")
public class ErrorPanel extends JPanel {
  private static final int ARC = 8;
  private static final int PADDING = 6;

  private final ErrorTextArea _textArea = new ErrorTextArea();

  public ErrorPanel(final ErrorPanelContainer container) {
    super(new BorderLayout());
    // Not opaque, so the area outside the rounded corners shows what lies behind.
    setOpaque(false);
    setBorder(BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING, PADDING));
    _textArea.setForeground(UiConstants.ERROR_TEXT_COLOR);
    add(_textArea, BorderLayout.CENTER);

    MouseAdapter dismiss = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Toggles only while visible, so a click never reverses a hidden state.
        if (container.isErrorPanelVisible()) {
          container.toggleErrorPanelVisible();
        }
      }
    };
    addMouseListener(dismiss);
    // The text area gets the listener too, since clicks on it go to it and not to the panel.
    _textArea.addMouseListener(dismiss);
  }

  public void setText(String text) {
    _textArea.setText(text);
    // New text can change the wrapped height, so layout is redone before the repaint.
    revalidate();
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    // Works on a copy, so the hints and colors don't stay on the caller's Graphics.
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setColor(UiConstants.ERROR_BACKGROUND_COLOR);
    // One pixel is taken off the width and height so the outline's right and bottom edges stay
    // inside the component.
    g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
    g2.setColor(UiConstants.ERROR_BORDER_COLOR);
    g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, ARC, ARC);
    g2.dispose();
  }
}
