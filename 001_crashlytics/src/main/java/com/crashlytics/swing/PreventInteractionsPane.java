package com.crashlytics.swing;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;

/**
 * A glass pane that takes the mouse events, so the window under it cannot be clicked while it is
 * visible. It dims the window slightly and shows the wait cursor. It starts hidden.
 */
@SuppressWarnings("serial")
public class PreventInteractionsPane extends JComponent {

  public PreventInteractionsPane() {
    // Listening is enough to keep the events from the components below.
    MouseAdapter swallow = new MouseAdapter() {};
    addMouseListener(swallow);
    addMouseMotionListener(swallow);
    addMouseWheelListener(swallow);
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    setVisible(false);
  }

  @Override
  protected void paintComponent(Graphics g) {
    g.setColor(UiUtils.alphaColor(UiConstants.COLOR_BACKGROUND, 80));
    g.fillRect(0, 0, getWidth(), getHeight());
  }
}
