package com.crashlytics.swing;

import java.awt.Graphics;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.plaf.ProgressBarUI;

/**
 * A flat progress bar: a faint track across the whole width and a solid bar for the value.
 */
public class SimpleProgressBarUi extends ProgressBarUI {

  @Override
  public void installUI(JComponent c) {
    c.setOpaque(false);
  }

  @Override
  public void paint(Graphics g, JComponent c) {
    JProgressBar bar = (JProgressBar) c;
    BoundedRangeModel model = bar.getModel();
    int range = model.getMaximum() - model.getMinimum();
    int valueWidth = range <= 0 ? 0 : (int) ((long) bar.getWidth() * (model.getValue() - model.getMinimum()) / range);

    g.setColor(UiConstants.PROGRESS_BAR_OPAQUE_GLOW_COLOR);
    g.fillRect(0, 0, bar.getWidth(), bar.getHeight());
    g.setColor(UiConstants.PROGRESS_BAR_BOTTOM_COLOR);
    g.fillRect(0, 0, valueWidth, bar.getHeight());
  }
}
