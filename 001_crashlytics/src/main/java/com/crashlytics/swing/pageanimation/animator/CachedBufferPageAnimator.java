package com.crashlytics.swing.pageanimation.animator;

import com.crashlytics.swing.pageanimation.AppPageMasquerade;
import com.crashlytics.swing.pageanimation.UnsupportedPageAnimationException;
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
 * Abstract specialization for animators that require access to the screenshots of each
 * AppPage, in order to perform their transformation.
 *
 */
public abstract class CachedBufferPageAnimator extends PageAnimator implements AppPageMasquerade {
  /*
   * Transform properties
   */
  private IdenticalPair<BufferedImage> _captures;
  /**
   * Taken in animate before the old page is hidden, because later the old page is no longer shown.
   */
  private BufferedImage _oldPageScreenshot;
  private BufferedImage _buffer;
  private Graphics2D _bufferGraphics;
  /**
   * Guaranteed to provide the current animation fraction when composing a transformed image.
   */
  private double _animationElapsed = 0;
  /**
   * Copied from the buffer when a transition starts, and reused for every frame.
   */
  private int _width;
  private int _height;
  /*
   * Snapshot properties
   */
  private final boolean _childrenOnly;
  private final boolean _disableShadowOnSecondSnapshot;
  /*
   * Transform traits
   */
  private final AuxiliaryTransformer[] _appliedTransformers;

  /**
   * A cached buffer animator that computes a transformed image <code>t</code>, within
   * the masquerade interface, that is the result of <code>t = f(screenshot-curr, screenshot-next).</code>
   *
   * By default, screenshots of the new page keep an attached shadow.
   * In order to disable it, use {@link #CachedBufferPageAnimator(boolean, boolean, AuxiliaryTransformer...)}
   *
   * @param childrenOnly if <code>true</code>, screenshots only capture children of {@link AppPage},
   * ignoring attached shadows.
   * @param traits a list of transformers to apply to the result of {@link #getTransformedImage(IdenticalPair, BufferedImage, Graphics2D, int, int, double)} before completing a single frame.
   */
  public CachedBufferPageAnimator(boolean childrenOnly, AuxiliaryTransformer... traits) {
    this(childrenOnly, false, traits);
  }

  /**
   * See {@link #CachedBufferPageAnimator(boolean, AuxiliaryTransformer...)}.
   * @param disableShadowOnSecondScreenshot if <code>true</code>, attempts to disable an attached shadow for the second AppPage screenshot.
   */
  public CachedBufferPageAnimator(boolean childrenOnly, boolean disableShadowOnSecondScreenshot, AuxiliaryTransformer... traits) {
    _childrenOnly = childrenOnly;
    _disableShadowOnSecondSnapshot = disableShadowOnSecondScreenshot;
    _appliedTransformers = traits;
  }

  /**
   * Animate from one {@link AppPage} to another within an {@link AppWindow}.
   */
  @Override
  public void animate(AppWindow appWindow, AppPage oldPage, AppPage newPage, Direction direction) {
    configure(appWindow, oldPage, newPage, direction);

    // The callback has already been told false, so nothing further happens here.
    if (!confirmGlassPaneSet()) return;

    // The shadow can be left out only on REVERSED runs. Forward runs always capture the old page
    // with its shadow.
    boolean disableShadow = (getDirection() == Direction.REVERSED) ? _disableShadowOnSecondSnapshot : false;

    /*
     * The captured screenshot may leave out the shadow, while the new page
     * keeps showing the old page with its shadow until the animation starts.
     */
    _oldPageScreenshot = _childrenOnly ? oldPage.getSnapshotChildrenOnly() : oldPage.getSnapshot(disableShadow);
    // When the shadow is dropped, a second, shadowed snapshot is kept only for the placeholder
    // shown before frames start.
    final BufferedImage oldPageScreenshotWithShadow = disableShadow ? oldPage.getSnapshot(false) : _oldPageScreenshot;
    // Until the animator starts, the new page paints the old page's image, so its own content
    // never flashes.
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
    // The new page is shown, already painting the old image, before the old page is hidden.
    appWindow.getDialog().add(newPage);
    newPage.setVisible(true);
    oldPage.setVisible(false);
    postAnimator(TWO_PAGE_TRANSITION_PROVIDER);
  }

  /**
   * Transition from no set page to {@code page}.
   */
  @Override
  public void animate(AppWindow appWindow, AppPage page, Direction direction) {
    configure(appWindow, page, null, direction);

    if (!confirmGlassPaneSet()) return;


    // A transparent ARGB image the size of the dialog: a first transition starts from nothing.
    final BufferedImage emptyScreenshot = new BufferedImage(appWindow.getDialog().getWidth(), appWindow.getDialog().getHeight(), BufferedImage.TYPE_INT_ARGB);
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

    // A page that is already visible is not added again, and the dialog is validated only after an
    // add.
    if (!page.isVisible()) {
      appWindow.getDialog().add(page);
      page.setVisible(true);
      appWindow.getDialog().validate();
    }

    postAnimator(SINGLE_PAGE_TRANSITION_PROVIDER);
  }

  /**
   * Animation needs an AppGlassPane. Without one, state is cleaned up and false is reported, so
   * the strategy retries the transition with NONE.
   */
  private boolean confirmGlassPaneSet() {
    if (!(getAppWindow().getDialog().getGlassPane() instanceof AppGlassPane)) {
      DeveloperTools.logI("Warning: glass pane has been overridden to something else! Falling back to no animation.");
      cleanUp();
      _callback.onAnimationFinished(false);
      return false;
    }

    return true;
  }

  @Override
  public void startOrDelayAnimator(FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException> timingTargetProvider) {
    getNextPage().validate();
    super.startOrDelayAnimator(timingTargetProvider);
  }

  @Override
  protected void startAnimator(FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException> timingTargetProvider) {
    /*
     * The next page was validated in startOrDelayAnimator; taking its
     * snapshot twice makes sure its layout is up to date before animating.
     */
    getNextPage().getSnapshot();
    getNextPage().getSnapshot();

    super.startAnimator(timingTargetProvider);
  }

  @Override
  protected final TimingTarget[] getTimingTargetsForSinglePageTransition(AppPage page) throws UnsupportedPageAnimationException {
    throw new UnsupportedPageAnimationException();
  }

  @Override
  protected final TimingTarget[] getTimingTargetsForTwoPageTransition(AppPage currentPage, AppPage nextPage)
      throws UnsupportedPageAnimationException {

    /*
     * Validate the next page before its snapshot is taken.
     */
    nextPage.validate();

    final boolean reversed = (getDirection() == Direction.REVERSED);

    if (getTransformChildrenOnly()) {
      _captures = IdenticalPair.identicalPairOf(_oldPageScreenshot, nextPage.getSnapshotChildrenOnly(), reversed);
    } else {
      // Don't disable shadow when going into a reversed animation.
      boolean disableShadow = !reversed && _disableShadowOnSecondSnapshot;
      _captures = IdenticalPair.identicalPairOf(_oldPageScreenshot, nextPage.getSnapshot(disableShadow), reversed);
    }

    // Both captures must be the same size. The buffer takes fst's size and type, and a mismatch
    // throws IllegalStateException.
    if (_captures.fst.getWidth() == _captures.snd.getWidth() &&
        _captures.fst.getHeight() == _captures.snd.getHeight()) {
      _buffer = new BufferedImage(_captures.fst.getWidth(), _captures.fst.getHeight(), _captures.fst.getType());
      _bufferGraphics = _buffer.createGraphics();
      // clearRect fills with this background, so every frame starts from fully transparent pixels.
      _bufferGraphics.setBackground(new Color(255, 255, 255, 0));
      _bufferGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    } else {
      throw new IllegalStateException("Dimensions for pages are not the same.");
    }

    _width = _buffer.getWidth();
    _height = _buffer.getHeight();

    // The start fraction is 1.0 for reversed and 0.0 otherwise. It is used if a frame is drawn
    // before the first timing event.
    _animationElapsed = reversed ? 1.0 : 0.0;

    initializeTransition(_width, _height);

    return null;
  }

  @Override
  public final void timingEvent(Animator source, double fraction) {
    super.timingEvent(source, fraction);

    _animationElapsed = fraction;
    // Repainting the next page calls back into computeTransformedImage with the fraction stored
    // here.
    getNextPage().repaintUsingPaintTranformer(this);
  }

  @Override
  public final BufferedImage computeTransformedImage() {
    // The order is clear, subclass drawing, then each trait in array order on the same graphics,
    // so traits draw over the subclass's output.
    _bufferGraphics.clearRect(0, 0, _width, _height);
    getTransformedImage(_captures, _buffer, _bufferGraphics, _width, _height, _animationElapsed);

    for (AuxiliaryTransformer trait : _appliedTransformers) {
      trait.transformImage(this, _bufferGraphics, _width, _height, _animationElapsed);
    }

    return _buffer;
  }

  @Override
  public boolean getTransformChildrenOnly() {
    return _childrenOnly;
  }

  @Override
  public void end(Animator source) {
    /*
     * Refresh the next page's snapshot before it paints itself again
     */
    getNextPage().getSnapshot();
    getNextPage().getSnapshot();

    // Normal painting is restored before the buffers are dropped. _bufferGraphics must be non-null
    // here, so end needs a transition started since the last end.
    getNextPage().disablePaintTransformedImage();
    _captures = null;
    _buffer = null;
    _bufferGraphics.dispose();
    _bufferGraphics = null;

    super.end(source);
  }

  //---------------------------------------------------------------------------
  //
  // Abstract/empty methods for derived animators
  //
  //---------------------------------------------------------------------------
  protected void initializeTransition(int width, int height) {}
  /**
   * Draws one frame for animationElapsed into an already cleared buffer. width and height are the
   * buffer's size.
   */
  protected abstract void getTransformedImage(IdenticalPair<BufferedImage> captures, BufferedImage buffer,
      Graphics2D bufferGraphics, int width, int height, double animationElapsed);

  public static abstract class AuxiliaryTransformer {
    /**
     * Subclasses must override this to compose the transformed image with any of their own
     * graphics drawn onto <code>surface</code>.
     *
     * @param surface the graphics of the animation surface.
     * @param width the width of the animation surface. This is also the width of <code>fst</code>.
     * @param height the height of the animation surface. This is also the height of <code>fst</code>.
     * @param animationElapsed the amount of animation that has elapsed.
     */
    public abstract void transformImage(CachedBufferPageAnimator animator, Graphics2D surface,
        int width, int height, double animationElapsed);
  }
}
