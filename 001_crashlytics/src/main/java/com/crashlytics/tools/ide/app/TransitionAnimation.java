package com.crashlytics.tools.ide.app;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Draws one frame of a page-to-page transition from two snapshots.
 * UncoverDownwardTransitionAnimation treats fraction 0 as fully leaving and 1 as fully arrived,
 * and redraws the whole frame every call.
 */
public interface TransitionAnimation {

  /**
   * Renders one frame of the transition to {@code compositeImage}.
   *
   * @param leavingImage A {@link BufferedImage} containing a snapshot of the page that is
   *                     leaving the screen.
   * @param arrivingImage A {@link BufferedImage} containing a snapshot of the page that
   *                      is arriving on the screen.
   * @param compositeImage The buffered image to render to.
   * @param compositeGraphics The {@link Graphics2D} object to use for rendering.
   * @param width The width of the area to render.
   * @param height The height of the area to render.
   * @param fraction A value to indicate where in the transition we are.
   */
  void render(BufferedImage leavingImage, BufferedImage arrivingImage, BufferedImage compositeImage, Graphics2D compositeGraphics, int width, int height, double fraction);
}
