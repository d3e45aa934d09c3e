package com.crashlytics.tools.ide.app;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * Vertically slide transition for AppPanels.  Each consecutive pair of panels animate with
 * the second panel rising from the bottom of the containing frame over the first panel.
 */
public class VerticalSlideTransitionAnimation implements TransitionAnimation {

  /**
   * The holder class is initialised on the first getInstance() call. JVM class initialisation
   * makes the creation thread-safe without locking.
   */
  private static class LazyHolder {

    private static final VerticalSlideTransitionAnimation INSTANCE =
        new VerticalSlideTransitionAnimation();
  }

  public static VerticalSlideTransitionAnimation getInstance() {
    return LazyHolder.INSTANCE;
  }

  @Override
  public void render(BufferedImage exitingImage, BufferedImage enteringImage,
                     BufferedImage compositeImage, Graphics2D compositeGraphics, int width,
                     int height, double animationProgress) {
    // yOffset falls from height to 0 as progress goes from 0 to 1. For example, height 400 at
    // progress 0.25 gives 300.
    int yOffset = (int) (height * (1.0 - animationProgress));

    Shape origClip = compositeGraphics.getClip();
    // The exiting image is clipped to rows above yOffset. The clip is restored so the entering
    // image is drawn unclipped from yOffset down.
    compositeGraphics.setClip(new Rectangle(0, 0, width, yOffset));
    compositeGraphics.drawImage(exitingImage, 0, 0, null);
    compositeGraphics.setClip(origClip);
    compositeGraphics.drawImage(enteringImage, 0, yOffset, null);
  }
}
