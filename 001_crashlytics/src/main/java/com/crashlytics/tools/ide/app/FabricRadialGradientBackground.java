/*
 * Fills the given area with a radial gradient that runs from LIGHT_BLUE at the center to DARK_BLUE
 * at a radius of half the larger side. For 400 by 300 the center is (200, 150) and the radius is
 * 200, and corners beyond the radius stay DARK_BLUE under NO_CYCLE.
 */
package com.crashlytics.tools.ide.app;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;

public class FabricRadialGradientBackground {
  private static final Color LIGHT_BLUE = new Color(0x073d65);
  private static final Color DARK_BLUE = new Color(0x021f35);

  public void paint(final Graphics g, final int width, final int height) {
    // Draws on a copy of the Graphics, which is disposed at the end, so the caller's paint and
    // rendering hints stay unchanged.
    final Graphics2D g2d = (Graphics2D) g.create();
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    final float centerX = width / 2.0f;
    final float centerY = height / 2.0f;
    final float radius = Math.max(width, height) / 2.0f;
    final Paint bgPaint = new RadialGradientPaint(centerX, centerY, radius, new float[] {0.0f, 1.0f},
        new Color[] {LIGHT_BLUE, DARK_BLUE}, MultipleGradientPaint.CycleMethod.NO_CYCLE);
    g2d.setPaint(bgPaint);
    g2d.fillRect(0, 0, width, height);
    g2d.dispose();
  }
}
