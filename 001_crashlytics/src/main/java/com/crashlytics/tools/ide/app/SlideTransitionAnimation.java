package com.crashlytics.tools.ide.app;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Animate two components side-to-side
 */
public class SlideTransitionAnimation implements TransitionAnimation {

  /**
   * Holder idiom: the instance is created on the first getInstance call, with no locking.
   */
  private static class LazyHolder {
    private static final SlideTransitionAnimation INSTANCE = new SlideTransitionAnimation();
  }

  public static SlideTransitionAnimation getInstance() {
    return LazyHolder.INSTANCE;
  }

  public void render(final BufferedImage exitingImage, final BufferedImage enteringImage, final BufferedImage compositeImage, final Graphics2D compositeGraphics, final int width,
                     final int height, final double animationProgress) {
    // Slide the exiting image out to the left while the entering image slides in from the right
    compositeGraphics.drawImage(exitingImage, -(int) (animationProgress * width), 0, null);
    compositeGraphics.drawImage(enteringImage, (int) ((1.0 - animationProgress) * width), 0, null);
  }
}
