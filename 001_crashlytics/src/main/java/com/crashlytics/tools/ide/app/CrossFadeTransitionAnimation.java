package com.crashlytics.tools.ide.app;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A simple single alpha-composite cross-fade.
 */
public class CrossFadeTransitionAnimation implements TransitionAnimation {
  /**
   * Holder idiom: the instance is created on the first getInstance call, and the JVM's class
   * initialisation makes that creation happen once.
   */
  private static class LazyHolder {
    private static final CrossFadeTransitionAnimation INSTANCE
      = new CrossFadeTransitionAnimation();
  }

  public static CrossFadeTransitionAnimation getInstance() {
    return LazyHolder.INSTANCE;
  }

  @Override
  public void render(
      BufferedImage exitingImage,
      BufferedImage enteringImage,
      BufferedImage compositeImage,
      Graphics2D compositeGraphics,
      int width,
      int height,
      double animationProgress) {

    // Draw any static, non-animating imagery onto the
    // composite and set its alpha, blend mode
    // or other configuration as necessary.
    compositeGraphics.setComposite(AlphaComposite.getInstance(
        AlphaComposite.SRC_OVER, 1.0f));
    // The exiting image is drawn fully opaque as the base.
    compositeGraphics.drawImage(exitingImage, 0, 0, null);

    // Draw an image onto the animation surface. We use
    // the specified alpha mapped to [0.0 1.0].
    compositeGraphics.setComposite(
        AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)animationProgress));
    // animationProgress must lie in [0, 1], since AlphaComposite rejects other alphas. At 0 only
    // the exiting image shows, at 0.25 the entering image is blended at 25%, and at 1 it fully
    // covers the exiting one.
    compositeGraphics.drawImage(enteringImage, 0, 0, null);
  }
}
