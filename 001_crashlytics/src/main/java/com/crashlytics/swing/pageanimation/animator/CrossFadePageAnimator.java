/*
 * Blends the old page capture into the new one by drawing the new capture at a rising opacity over
 * the old capture.
 */
package com.crashlytics.swing.pageanimation.animator;

import com.crashlytics.tools.utils.IdenticalPair;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class CrossFadePageAnimator extends CachedBufferPageAnimator {
  public CrossFadePageAnimator() {
    // Takes full snapshots that include shadows, and asks for the second snapshot without its
    // shadow.
    super(false, true);
  }

  @Override
  protected void getTransformedImage(IdenticalPair<BufferedImage> captures, BufferedImage buffer,
      Graphics2D bufferGraphics, int width, int height, double animationElapsed) {
    bufferGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
    bufferGraphics.drawImage(captures.fst, 0, 0, null);
    // The opacity equals the elapsed fraction. At 0.25 the second capture is drawn at 25% over the
    // fully opaque first capture.
    bufferGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)animationElapsed));
    bufferGraphics.drawImage(captures.snd, 0, 0, null);
  }
}
