package com.crashlytics.swing;

import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * A JPanel that can be overridden for animations.
 */
public class OverpaintableJPanel extends JPanel {

  private static final long serialVersionUID = -8995784498859272959L;

  /**
   * When non-null, paint() draws only this image at the origin and skips children and borders.
   * Null restores normal painting.
   */
  BufferedImage _override = null;

  /**
   * See {@link JPanel#JPanel(LayoutManager)}
   */
  public OverpaintableJPanel(LayoutManager layoutManager) {
    super(layoutManager);
  }

  @Override
  public void paint(Graphics g) {
    if (_override != null) {
      g.drawImage(_override, 0, 0, this);
    } else {
      super.paint(g);
    }
  }

  /**
   * Update the current "overridden" image and repaint.
   */
  public void updateImageOverrideAndRepaint(BufferedImage override) {
    _override = override;
    // repaint only schedules a paint, so the new image appears on the next paint pass.
    repaint();
  }

  /**
   * Clear the current image override and repaint.
   */
  public void clearImageOverride() {
    updateImageOverrideAndRepaint(null);
  }
}
