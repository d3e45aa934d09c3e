package com.crashlytics.tools.ide.app;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;

public class UncoverDownwardTransitionAnimation implements TransitionAnimation {
  /**
   * Holder class creates the single instance on the first getInstance call, with thread safety
   * from class initialization. Sharing is fine because the animation keeps no state.
   */
  private static class LazyHolder {
    private static final UncoverDownwardTransitionAnimation INSTANCE = new UncoverDownwardTransitionAnimation();
  }

  public static UncoverDownwardTransitionAnimation getInstance() {
    return LazyHolder.INSTANCE;
  }

  @Override
  public void render(BufferedImage leavingImage, BufferedImage arrivingImage, BufferedImage compositeImage, Graphics2D compositeGraphics, int width, int height, double fraction) {
    // With height 400 and fraction 0.25, yOffset is 100. The arriving page fills rows 0 to 99 and
    // the leaving page is pushed below.
    int yOffset = (int) (height * fraction);

    // Draw the arriving page, clipped to the uncovered region at the top
    Shape origClip = compositeGraphics.getClip();
    compositeGraphics.setClip(new Rectangle(0, 0, width, yOffset));
    compositeGraphics.drawImage(arrivingImage, 0, 0, null);
    // The clip must be restored, or the leaving page would also be limited to the top strip.
    compositeGraphics.setClip(origClip);

    // Draw the leaving page shifted down below the uncovered region
    compositeGraphics.drawImage(leavingImage, 0, yOffset, null);
  }
}
