/*
 * Renders a page flip by squeezing one capture horizontally toward the center and slanting it,
 * then shading it with a gradient. The first capture is shown until the halfway point and the
 * second capture afterward. One transform is reused for every frame, and end resets the
 * per-transition state.
 */
package com.crashlytics.swing.pageanimation.animator;

import com.crashlytics.tools.utils.IdenticalPair;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import org.jdesktop.core.animation.timing.Animator;

public class FlipPageAnimator extends CachedBufferPageAnimator {

  private AffineTransform _transform = new AffineTransform();
  private AffineTransformOp _tOp;
  private float _tDepthAlpha;
  private int _tDepthOffset;
  private Paint _depthPaintLTR;
  private Paint _depthPaintRTL;

  /**
   * This is reset to true in end, so the next transition starts by drawing the first capture.
   */
  private boolean _transformedImageShouldBeFirst = true;

  public FlipPageAnimator() {
    super(false);
  }

  @Override
  protected void initializeTransition(int width, int height) {
    // Each gradient runs across the full width between transparent and black. The left-to-right
    // gradient shades the first half of the flip and the right-to-left gradient shades the second
    // half.
    _depthPaintLTR = new GradientPaint(0, 0, new Color(0x00000000, true), width, 0, Color.BLACK);
    _depthPaintRTL = new GradientPaint(0, 0, Color.BLACK, width, 0, new Color(0x00000000, true));
  }

  @Override
  protected void getTransformedImage(IdenticalPair<BufferedImage> captures, BufferedImage buffer,
      Graphics2D bufferGraphics, int width, int height, double animationElapsed) {

    /*
     * The first capture narrows towards the middle until halfway,
     * then the second capture widens out from there.
     */
    _transformedImageShouldBeFirst = animationElapsed < 0.5;
    _transform.setToIdentity();
    // The factor is 0 at both ends and peaks at 0.5 at the midpoint. For example, at 0.25 it is
    // 0.25, the shift is width/4 and the scale is 0.5, so the image spans from width/4 to
    // 3width/4.
    double translateFactor = 0.5 - Math.abs(.5 - animationElapsed);
    double translate = translateFactor*width;
    _transform.translate(translate, 0);
    // The scale reaches 0 at the midpoint, where the page collapses to a line before the other
    // capture grows back out.
    double scaleFactor = Math.abs(.5 - animationElapsed)*2;
    _transform.scale(scaleFactor, 1);

    //rear-slant
    double shearFactor = -translateFactor/4 *((animationElapsed < 0.5) ? 1 : -1);
    // The shear sign flips after the halfway point, so the slant of the second half mirrors the
    // first.
    _transform.shear(0, shearFactor);
    _transform.translate(shearFactor/4*height, -shearFactor/4*height);

    // The shading is invisible at both ends and fully opaque at the midpoint.
    _tDepthAlpha = (float)translateFactor*2;
    _tDepthOffset = (int)(_transformedImageShouldBeFirst ? -translate : translate);
    _tOp = new AffineTransformOp(_transform, null);
    // The filter writes into the buffer, which computeTransformedImage cleared just before this
    // call.
    _tOp.filter(_transformedImageShouldBeFirst ? captures.fst : captures.snd, buffer);

    bufferGraphics.setPaint(_transformedImageShouldBeFirst ? _depthPaintLTR : _depthPaintRTL);
    // SRC_ATOP paints only where the buffer already holds pixels, which keeps the shading on the
    // transformed page.
    bufferGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, _tDepthAlpha));
    bufferGraphics.fillRect(_tDepthOffset, 0, width - 2*_tDepthOffset, height);
  }

  @Override
  protected int getTransitionDuration() {
    return 450;
  }

  @Override
  public void end(Animator source) {
    super.end(source);
    _tOp = null;
    _transformedImageShouldBeFirst = true;
  }
}
