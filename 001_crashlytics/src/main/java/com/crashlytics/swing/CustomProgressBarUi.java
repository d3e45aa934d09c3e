/*
 * Paints a JProgressBar as a translucent rounded track with a black top border and a black-to-gray
 * bottom border. When the value is above the minimum, it also paints a glow and a two-tone value
 * bar sized by the value's share of the range. The glow pulses through an Animator that is created
 * in installUI and driven by a timing source shared by every instance. The Animator starts lazily
 * in paint. It is stopped when the value falls back to the minimum, when the bar is removed from
 * its ancestors, or on uninstallUI, and each stop resets the glow to its resting offset. installUI
 * must run before paint, because paint uses the Animator.
 */
package com.crashlytics.swing;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.concurrent.TimeUnit;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.ProgressBarUI;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingSource;
import org.jdesktop.core.animation.timing.TimingTarget;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;
import org.jdesktop.core.animation.timing.interpolators.AccelerationInterpolator;
import org.jdesktop.swing.animation.timing.sources.SwingTimerTimingSource;

/**
 * Custom progress bar UI for use in the app.
 */
public class CustomProgressBarUi extends ProgressBarUI {

  // We need to do lots of animation work here, so use one timing source for everyone for
  // efficiency.
  private static final TimingSource TIMING_SOURCE = new SwingTimerTimingSource();
  static {
    // The shared source is initialised once, before any Animator built on it can start.
    TIMING_SOURCE.init();
  }

  private static final float BAR_BG_OPACITY = 0.25f;
  /**
   * Pixels left empty above and below the track; it is also the largest glow offset.
   */
  private static final int BAR_VERTICAL_OFFSET = 5;
  /**
   * Inset of the value bar inside the track on the left and top.
   */
  private static final int VALUE_BAR_TRACK_OFFSET = 1;
  private static final int VALUE_BAR_SHADOW_OFFSET = 1;

  public static ComponentUI createUI(JComponent c) {
    return new CustomProgressBarUi();
  }

  private AncestorListener _removalListener;
  private boolean _oldOpaque;
  private Animator _animator;
  /**
   * Starts at the resting value 5; while animating it moves between 0 and 5 as 5 * fraction.
   */
  private double _glowOffset = BAR_VERTICAL_OFFSET;

  @Override
  public void installUI(JComponent c) {
    super.installUI(c);
    final JProgressBar bar = (JProgressBar) c;
    TimingTarget target = new TimingTargetAdapter() {
      @Override
      public void timingEvent(Animator source, double fraction) {
        // The fraction goes 0 to 1 and back again because of REVERSE, so the glow slides up and
        // down; repaint makes each step visible.
        _glowOffset = BAR_VERTICAL_OFFSET * fraction;
        bar.repaint();
      }
    };
    // Each sweep takes 500 ms, repeats forever and reverses direction, giving a continuous pulse
    // until stopped.
    _animator = new Animator.Builder(TIMING_SOURCE).addTarget(target).setDuration(500,
        TimeUnit.MILLISECONDS).setInterpolator(new AccelerationInterpolator(0.85f, 0.149f))
        .setRepeatBehavior(Animator.RepeatBehavior.REVERSE).setRepeatCount(Animator.INFINITE)
        .build();

    // The original opacity is kept for uninstallUI; the bar is made non-opaque so that everything
    // outside the rounded shapes shows the parent.
    _oldOpaque = bar.isOpaque();
    bar.setOpaque(false);

    // Stops the pulse once the bar leaves its hierarchy; the next paint with a value above the
    // minimum starts it again.
    _removalListener = new AncestorListener() {
      @Override
      public void ancestorRemoved(AncestorEvent e) {
        if (_animator.isRunning()) {
          stopAnimator();
        }
      }

      @Override
      public void ancestorAdded(AncestorEvent event) {}

      @Override
      public void ancestorMoved(AncestorEvent event) {}
    };
    bar.addAncestorListener(_removalListener);
  }

  @Override
  public void uninstallUI(JComponent c) {
    JProgressBar bar = (JProgressBar) c;
    // The listener is removed and the opacity restored before the Animator is stopped, undoing
    // installUI's changes.
    bar.removeAncestorListener(_removalListener);
    bar.setOpaque(_oldOpaque);
    stopAnimator();
    super.uninstallUI(c);
  }

  @Override
  public void paint(Graphics g, JComponent c) {
    JProgressBar bar = (JProgressBar) c;
    Graphics2D g2d = (Graphics2D) g.create();
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    // The translucent background goes first so both borders are drawn on top of it.
    drawBarBackground(g2d, bar);
    drawBarTopBorder(g2d, bar);
    drawBarBottomBorder(g2d, bar);

    BoundedRangeModel model = bar.getModel();
    // Don't draw the value bar if the value is zero
    if (model.getValue() > model.getMinimum()) {
      drawValueBarGlow(g2d, bar);
      drawValueBar(g2d, bar);
      // paint runs on every animation frame, so start is only called when the Animator is not
      // already running.
      if (!_animator.isRunning()) {
        _animator.start();
      }
    } else {
      // In case someone is setting the value repeatedly to zero.
      if (_animator.isRunning()) {
        stopAnimator();
      }
    }
    g2d.dispose();
  }

  /**
   * Resetting the offset makes the next frame draw the glow at rest instead of where the pulse
   * stopped.
   */
  private void stopAnimator() {
    _animator.stop();
    _glowOffset = BAR_VERTICAL_OFFSET;
  }

  private void drawBarBackground(Graphics2D g2d, JProgressBar bar) {
    Composite oldComposite = g2d.getComposite();
    // 25% white is composited over whatever lies behind the non-opaque bar.
    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, BAR_BG_OPACITY));

    g2d.setColor(Color.WHITE);
    g2d.fillRoundRect(0, BAR_VERTICAL_OFFSET, baseWidthFor(bar), barHeightFor(bar),
        cornerRadiusFor(bar), cornerRadiusFor(bar));

    g2d.setComposite(oldComposite);
  }

  private void drawBarTopBorder(Graphics2D g2d, JProgressBar bar) {
    Shape oldClip = g2d.getClip();
    // Clipped to the upper half so only the top of the outline is black; the lower half is drawn
    // with a gradient.
    g2d.setClip(getTopHalfOf(bar));

    g2d.setColor(Color.BLACK);
    g2d.drawRoundRect(0, BAR_VERTICAL_OFFSET, baseWidthFor(bar), barHeightFor(bar),
        cornerRadiusFor(bar), cornerRadiusFor(bar));

    g2d.setClip(oldClip);
  }

  private void drawBarBottomBorder(Graphics2D g2d, JProgressBar bar) {
    Shape oldClip = g2d.getClip();
    g2d.setClip(getBottomHalfOf(bar));

    // For a 30-pixel-high bar the corner radius is 10, so the gradient runs from black at y=10 to
    // gray at y=20.
    Point2D gradientStartPoint = new Point2D.Double(0, (bar.getHeight() / 2)
        - (cornerRadiusFor(bar) / 2));
    Point2D gradientEndPoint = new Point2D.Double(0, bar.getHeight() - cornerRadiusFor(bar));
    g2d.setPaint(new GradientPaint(gradientStartPoint, Color.BLACK, gradientEndPoint, Color.GRAY));
    g2d.drawRoundRect(0, BAR_VERTICAL_OFFSET, baseWidthFor(bar), barHeightFor(bar),
        cornerRadiusFor(bar), cornerRadiusFor(bar));

    g2d.setClip(oldClip);
  }

  private void drawValueBarGlow(Graphics2D g2d, JProgressBar bar) {
    g2d.setColor(UiConstants.PROGRESS_BAR_TOP_COLOR);
    // For a height of 30: at rest (offset 5) the glow is at y=5 with height 29-10=19; at offset 0
    // it is at y=0 with height 29.
    int glowY = (int) _glowOffset;
    // Two pixels wider than the value bar, so the glow shows past its end.
    int glowWidth = valueBarWidthFor(bar, VALUE_BAR_TRACK_OFFSET) + VALUE_BAR_SHADOW_OFFSET * 2;
    int glowHeight = baseHeightFor(bar) - (int) (VALUE_BAR_SHADOW_OFFSET * 2 * _glowOffset);
    int cornerRadius = cornerRadiusFor(bar) * 3;

    Point2D gradientStartPoint = new Point2D.Double(0, glowY);
    Point2D gradientEndPoint = new Point2D.Double(0, bar.getHeight() / 2);
    // The final true makes the gradient cyclic, so it repeats beyond the range from glowY to the
    // middle of the bar.
    g2d.setPaint(new GradientPaint(
        gradientStartPoint,
        UiConstants.PROGRESS_BAR_TRANSPARENT_GLOW_COLOR,
        gradientEndPoint,
        UiConstants.PROGRESS_BAR_OPAQUE_GLOW_COLOR,
        true));
    g2d.fillRoundRect(0, glowY, glowWidth, glowHeight, cornerRadius, cornerRadius);
  }

  /**
   * Draws a black outline, then fills the same rounded rectangle twice with clips, so the top half
   * and bottom half get different colours.
   */
  private void drawValueBar(Graphics2D g2d, JProgressBar bar) {
    Shape oldClip = g2d.getClip();

    int valueBarX = VALUE_BAR_TRACK_OFFSET;
    int valueBarY = VALUE_BAR_TRACK_OFFSET + BAR_VERTICAL_OFFSET;
    // For a 201-pixel bar at 50%: base width 200, and (int)(200*0.5)-1 gives 99.
    int valueBarWidth = valueBarWidthFor(bar, VALUE_BAR_TRACK_OFFSET);
    // For a height of 30: barHeight 19 minus the 1-pixel top inset and 1-pixel shadow gives 17,
    // starting at y=6.
    int valueBarHeight = barHeightFor(bar) - VALUE_BAR_TRACK_OFFSET - VALUE_BAR_SHADOW_OFFSET;
    int cornerRadius = cornerRadiusFor(bar);
    g2d.setColor(Color.BLACK);
    g2d.drawRoundRect(valueBarX, valueBarY, valueBarWidth, valueBarHeight, cornerRadius,
        cornerRadius);

    g2d.setClip(getTopHalfOf(bar));
    g2d.setColor(UiConstants.PROGRESS_BAR_TOP_COLOR);
    g2d.fillRoundRect(valueBarX, valueBarY, valueBarWidth, valueBarHeight, cornerRadius,
        cornerRadius);

    g2d.setClip(getBottomHalfOf(bar));
    g2d.setColor(UiConstants.PROGRESS_BAR_BOTTOM_COLOR);
    g2d.fillRoundRect(valueBarX, valueBarY, valueBarWidth, valueBarHeight, cornerRadius,
        cornerRadius);

    g2d.setClip(oldClip);
  }

  /**
   * @param trackOffset the width to subtract for track hole offsets
   */
  private int valueBarWidthFor(JProgressBar bar, int trackOffset) {
    // The fraction is truncated to whole pixels before the track offset is subtracted.
    return (int) (baseWidthFor(bar) * getProgressRatioFor(bar)) - trackOffset;
  }

  private int baseWidthFor(JProgressBar bar) {
    // Outline drawing covers width+1 pixels, so subtracting 1 keeps the right edge inside the
    // component.
    return bar.getWidth() - 1;
  }

  private int baseHeightFor(JProgressBar bar) {
    return bar.getHeight() - 1;
  }

  // We want the bar to not fill the full height, to look nice.
  private int barHeightFor(JProgressBar bar) {
    // For a component 30 pixels high: 29 - 10 = 19.
    return baseHeightFor(bar) - (BAR_VERTICAL_OFFSET * 2);
  }

  private int cornerRadiusFor(JProgressBar bar) {
    // With barHeight 19, integer division gives 9 + 1 = 10.
    return barHeightFor(bar) / 2 + 1; // Puts it on top of translucent background cap
  }

  private Rectangle getTopHalfOf(JProgressBar bar) {
    // The split uses integer division; at height 30 the top half is rows 0 to 14.
    return new Rectangle(0, 0, bar.getWidth(), bar.getHeight() / 2);
  }

  private Rectangle getBottomHalfOf(JProgressBar bar) {
    return new Rectangle(0, bar.getHeight() / 2, bar.getWidth(), bar.getHeight());
  }

  private double getProgressRatioFor(JProgressBar bar) {
    BoundedRangeModel model = bar.getModel();
    // Gives the value's position in the range; for min 0, max 200 and value 50 the result is 0.25.
    return ((double) (model.getValue() - model.getMinimum()))
        / ((double) (model.getMaximum() - model.getMinimum()));
  }

}
