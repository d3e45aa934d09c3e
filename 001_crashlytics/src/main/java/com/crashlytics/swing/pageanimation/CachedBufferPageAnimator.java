/*
 * Runs a page transition by snapshotting the outgoing and incoming pages, then on each timing tick
 * drawing a blend of them into one reusable off-screen image that the incoming page paints instead
 * of itself. animate shows the new page while it paints the old page's snapshot, then posts the
 * animator. getTimingTargetsForTwoPageTransition captures the second snapshot and sizes the
 * buffer; timingEvent records progress and asks the page to repaint, which calls
 * computeTransformedImage; end releases the buffer and restores normal painting. Subclasses supply
 * the blend in getTransformedImage, and AuxiliaryTransformer objects draw over its result.
 */
package com.crashlytics.swing.pageanimation;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.app.AppGlassPane;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.utils.IdenticalPair;
import com.crashlytics.util.FunctionalUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingTarget;

/**
 * A base abstraction for simplifying double-buffered animations.
 */
public abstract class CachedBufferPageAnimator extends PageAnimator implements PageAnimator.AppPageMasquerade {

  /**
   * Extra drawing step applied after the subclass has filled the buffer; each transformer gets the
   * same graphics, size and progress, and the animator itself.
   */
  public static abstract class AuxiliaryTransformer {
    public abstract void transformImage(final CachedBufferPageAnimator thiz, final Graphics2D buffer,
        final int width, final int height, final double elapsed);
  }

  /**
   * Old and new page snapshots in one pair, ordered by identicalPairOf using the reverse flag
   * taken from the direction.
   */
  private IdenticalPair<BufferedImage> _captures;
  private BufferedImage _oldPageScreenshot;
  private BufferedImage _buffer;
  private Graphics2D _bufferGraphics;
  private int _width;
  private int _height;
  /**
   * Progress from 0.0 to 1.0, set from each timing fraction and read by computeTransformedImage.
   */
  private double _animationElapsed = 0.0;
  private final boolean _childrenOnly;
  private final boolean _disableShadowOnSecondSnapshot;
  private final AuxiliaryTransformer[] _appliedTransformers;

  public CachedBufferPageAnimator(final PageAnimationCompleteCallback callback, final boolean childrenOnly,
      final AuxiliaryTransformer... transformers) {
    this(callback, childrenOnly, false, transformers);
  }

  public CachedBufferPageAnimator(final PageAnimationCompleteCallback callback, final boolean childrenOnly,
      final boolean disableShadowOnSecondScreenshot, final AuxiliaryTransformer... transformers) {
    super(callback);
    _childrenOnly = childrenOnly;
    _disableShadowOnSecondSnapshot = disableShadowOnSecondScreenshot;
    _appliedTransformers = transformers;
  }

  /**
   * Starts the animation between two {@link com.crashlytics.tools.ide.app.AppPage} instances.
   */
  @Override
  public void animate(final AppWindow appWindow, final AppPage oldPage, final AppPage newPage,
      final Direction direction) {
    configure(appWindow, oldPage, newPage, direction);

    if (!confirmGlassPaneSet()) {
      return;
    }

    // Only a reversed transition with the shadow flag set snapshots the old page with argument
    // true; every other case passes false.
    final boolean noShadow = this.getDirection() == Direction.REVERSED ? _disableShadowOnSecondSnapshot : false;
    _oldPageScreenshot = _childrenOnly ? oldPage.getSnapshotChildrenOnly() : oldPage.getSnapshot(noShadow);

    // When noShadow holds, the new page is given a separate snapshot taken with false to paint in
    // the meantime, while the stored screenshot used in the blend keeps the one taken with true.
    final BufferedImage oldPageScreenshotWithShadow = noShadow ? oldPage.getSnapshot(false) : _oldPageScreenshot;
    // Until the animator starts, the new page paints the old page's picture, so making it visible
    // and hiding the old page below causes no visible jump.
    newPage.repaintUsingPaintTranformer(new AppPageMasquerade() {
      @Override
      public boolean getTransformChildrenOnly() {
        return _childrenOnly;
      }

      @Override
      public BufferedImage computeTransformedImage() {
        return oldPageScreenshotWithShadow;
      }
    });
    appWindow.add(newPage);
    newPage.setVisible(true);
    oldPage.setVisible(false);

    postAnimator(TWO_PAGE_TRANSITION_PROVIDER);
  }

  /**
   * Starts the animation on an {@link com.crashlytics.tools.ide.app.AppPage} instance.
   */
  @Override
  public void animate(final AppWindow appWindow, final AppPage page, final Direction direction) {
    configure(appWindow, page, null, direction);

    if (!confirmGlassPaneSet()) {
      return;
    }

    // A blank transparent image the size of the window, so the page paints nothing until the
    // animation begins.
    final BufferedImage emptyScreenshot = new BufferedImage(appWindow.getWidth(), appWindow.getHeight(),
        BufferedImage.TYPE_INT_ARGB);
    page.repaintUsingPaintTranformer(new AppPageMasquerade() {
      @Override
      public boolean getTransformChildrenOnly() {
        return false;
      }

      @Override
      public BufferedImage computeTransformedImage() {
        return emptyScreenshot;
      }
    });

    // The page is added and laid out only if not already shown, so animating a visible page does
    // not add it twice.
    if (!page.isVisible()) {
      appWindow.add(page);
      page.setVisible(true);
      appWindow.validate();
    }

    postAnimator(SINGLE_PAGE_TRANSITION_PROVIDER);
  }

  private boolean confirmGlassPaneSet() {
    // Animation draws through the window's AppGlassPane; with any other glass pane the transition
    // is abandoned, state is cleaned up and the callback is told the animation did not finish,
    // after which animate returns without posting an animator.
    if (!(getAppWindow().getGlassPane() instanceof AppGlassPane)) {
      DeveloperTools.logI("Warning: glass pane has been overridden to something else! " +
          "Falling back to no animation.");
      cleanUp();

      _callback.onAnimationFinished(false);
      return false;
    }

    return true;
  }

  @Override
  public void startOrDelayAnimator(FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException> timingTargetProvider) {
    // Laying the next page out first gives the later snapshots its final size.
    getNextPage().validate();
    super.startOrDelayAnimator(timingTargetProvider);
  }

  /**
   * Called prior to animation. Takes snapshots of the next page.
   */
  @Override
  protected void startAnimator(FunctionalUtil.Provider<
      TimingTarget[], UnsupportedPageAnimationException> timingTargetProvider) {
    getNextPage().getSnapshot();
    getNextPage().getSnapshot();

    super.startAnimator(timingTargetProvider);
  }

  protected void initializeTransition(final int width, final int height) {}

  @Override
  protected final TimingTarget[] getTimingTargetsForSinglePageTransition(final AppPage page)
      throws UnsupportedPageAnimationException {
    // Single-page transitions are not drawn through this buffer, so this always throws, and being
    // final, subclasses cannot change that.
    throw new UnsupportedPageAnimationException();
  }

  @Override
  protected final TimingTarget[] getTimingTargetsForTwoPageTransition(final AppPage oldPage,
      final AppPage newPage) throws UnsupportedPageAnimationException {
    newPage.validate();
    final boolean reverseScreenshots = getDirection() == Direction.REVERSED;

    if (getTransformChildrenOnly()) {
      _captures = IdenticalPair.identicalPairOf(_oldPageScreenshot, newPage.getSnapshotChildrenOnly(),
          reverseScreenshots);
    } else {
      // With a forward transition and the flag set, the new page, which is then the second
      // capture, is snapshotted with true; reversed transitions passed true for the old page
      // instead.
      final boolean drawShadow = !reverseScreenshots && this._disableShadowOnSecondSnapshot;
      _captures = IdenticalPair.identicalPairOf(_oldPageScreenshot, newPage.getSnapshot(drawShadow),
          reverseScreenshots);
    }

    // Blending needs both snapshots at equal size; a mismatch, such as an 800 by 600 old page
    // against an 800 by 580 new one, throws IllegalStateException.
    if (_captures.fst.getWidth() == _captures.snd.getWidth() &&
        _captures.fst.getHeight() == _captures.snd.getHeight()) {
      _buffer = new BufferedImage(_captures.fst.getWidth(), _captures.fst.getHeight(), _captures.fst.getType());
      _bufferGraphics = _buffer.createGraphics();
      // A white background with zero alpha makes clearRect leave fully transparent pixels rather
      // than opaque white ones.
      _bufferGraphics.setBackground(new Color(0xFF, 0xFF, 0xFF, 0x0));
      _bufferGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      _width = _buffer.getWidth();
      _height = _buffer.getHeight();
      // A reversed transition starts progress at 1.0, any other at 0.0.
      _animationElapsed = reverseScreenshots ? 1.0 : 0.0;
      // Subclass hook, called once per transition after the size is known.
      initializeTransition(_width, _height);
    } else {
      throw new IllegalStateException("Dimensions for pages are not the same.");
    }

    return null;
  }

  protected abstract void getTransformedImage(final IdenticalPair<BufferedImage> captures,
      final BufferedImage buffer, final Graphics2D bufferGraphics, final int width, final int height,
      final double animationElapsed);

  /**
   * Called on every rendering tick to repaint the next page with the transformed image.
   */
  @Override
  public final void timingEvent(final Animator source, final double fraction) {
    super.timingEvent(source, fraction);
    // The fraction is stored before the repaint because the repaint calls computeTransformedImage,
    // which reads it.
    _animationElapsed = fraction;
    getNextPage().repaintUsingPaintTranformer(this);
  }

  @Override
  public boolean getTransformChildrenOnly() {
    return _childrenOnly;
  }

  @Override
  public final BufferedImage computeTransformedImage() {
    // Clearing first stops the previous frame from showing through areas the subclass leaves
    // undrawn.
    _bufferGraphics.clearRect(0, 0, _width, _height);
    getTransformedImage(_captures, _buffer, _bufferGraphics, _width, _height, _animationElapsed);

    // Transformers run in the order given to the constructor, so later ones draw over earlier
    // ones.
    for (final AuxiliaryTransformer trait: _appliedTransformers) {
      trait.transformImage(this, _bufferGraphics, _width, _height, _animationElapsed);
    }

    return _buffer;
  }

  @Override
  public void end(final Animator source) {
    getNextPage().getSnapshot();
    getNextPage().getSnapshot();
    // After this the page paints normally; the buffer and graphics are then released, so
    // computeTransformedImage must not run again until a new transition rebuilds them.
    getNextPage().disablePaintTransformedImage();
    _captures = null;
    _buffer = null;
    _bufferGraphics.dispose();
    _bufferGraphics = null;

    super.end(source);
  }
}
