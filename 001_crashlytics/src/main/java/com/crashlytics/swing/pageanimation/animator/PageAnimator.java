package com.crashlytics.swing.pageanimation.animator;

import com.crashlytics.swing.pageanimation.PageAnimationCompleteCallback;
import com.crashlytics.swing.pageanimation.UnsupportedPageAnimationException;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.util.FunctionalUtil;

import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.Interpolator;
import org.jdesktop.core.animation.timing.TimingSource;
import org.jdesktop.core.animation.timing.TimingTarget;
import org.jdesktop.core.animation.timing.TimingTargetAdapter;
import org.jdesktop.core.animation.timing.interpolators.LinearInterpolator;
import org.jdesktop.swing.animation.timing.sources.SwingTimerTimingSource;

/**
 * Base of the animators that move an {@link AppWindow} from one {@link AppPage} to another. An
 * animate call records the window, the pages and the direction, and posts the animation to the
 * page being shown, which starts it once it is on screen. The animator is its own timing target;
 * when the run ends, the old page is removed, the window is told of its new page, and the
 * {@link PageAnimationCompleteCallback} hears true. If a subclass cannot animate the transition,
 * the callback hears false and the strategy shows the page without animation.
 */
public abstract class PageAnimator extends TimingTargetAdapter {

  public enum Type {
    NONE, SLIDE, SLIDE_VERTICAL, CROSS_FADE, FLIP, SHAKE, PEEL
  }

  /**
   * REVERSED runs the animation backwards, as when going back to a previous page.
   */
  public enum Direction {
    NORMAL, REVERSED
  }

  private static final int DEFAULT_DURATION_MILLIS = 300;

  /**
   * One timer for all page animations, started once.
   */
  private static final TimingSource TIMING_SOURCE = new SwingTimerTimingSource();
  static {
    TIMING_SOURCE.init();
  }

  protected PageAnimationCompleteCallback _callback;

  private AppWindow _appWindow;
  private AppPage _previousPage;
  private AppPage _nextPage;
  private Direction _direction;

  /**
   * Supplies the targets of a transition from the previous page to the next one.
   */
  protected final FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException> TWO_PAGE_TRANSITION_PROVIDER =
      new FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException>() {
        @Override
        public TimingTarget[] get() throws UnsupportedPageAnimationException {
          return getTimingTargetsForTwoPageTransition(_previousPage, _nextPage);
        }
      };

  /**
   * Supplies the targets of a transition that shows, or acts on, a single page.
   */
  protected final FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException> SINGLE_PAGE_TRANSITION_PROVIDER =
      new FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException>() {
        @Override
        public TimingTarget[] get() throws UnsupportedPageAnimationException {
          return getTimingTargetsForSinglePageTransition(_nextPage);
        }
      };

  public void setPageAnimationCompleteCallback(PageAnimationCompleteCallback callback) {
    _callback = callback;
  }

  /**
   * Animate from one {@link AppPage} to another within an {@link AppWindow}.
   */
  public void animate(AppWindow appWindow, AppPage oldPage, AppPage newPage, Direction direction) {
    configure(appWindow, oldPage, newPage, direction);
    postAnimator(TWO_PAGE_TRANSITION_PROVIDER);
  }

  /**
   * Animate a single page: the first page of a window, or the current page (as a shake does).
   */
  public void animate(AppWindow appWindow, AppPage page, Direction direction) {
    configure(appWindow, page, null, direction);
    postAnimator(SINGLE_PAGE_TRANSITION_PROVIDER);
  }

  /**
   * Records the transition. Without a new page, the one page is both the previous and the next.
   */
  protected void configure(AppWindow appWindow, AppPage oldPage, AppPage newPage, Direction direction) {
    _appWindow = appWindow;
    _previousPage = oldPage;
    _nextPage = newPage == null ? oldPage : newPage;
    _direction = direction;
  }

  /**
   * Hands the animation to the next page, which starts it once it has been shown.
   */
  protected void postAnimator(FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException> timingTargetProvider) {
    _nextPage.postAnimation(this, timingTargetProvider);
  }

  /**
   * Starts the animator on the Swing thread: at once when called there, else as soon as it is free.
   */
  public void startOrDelayAnimator(final FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException> timingTargetProvider) {
    if (SwingUtilities.isEventDispatchThread()) {
      startAnimator(timingTargetProvider);
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          startAnimator(timingTargetProvider);
        }
      });
    }
  }

  protected void startAnimator(FunctionalUtil.Provider<TimingTarget[], UnsupportedPageAnimationException> timingTargetProvider) {
    TimingTarget[] targets;
    try {
      targets = timingTargetProvider.get();
    } catch (UnsupportedPageAnimationException e) {
      DeveloperTools.logD("Crashlytics can't run " + getClass().getSimpleName() + " for this transition.");
      // The page may already paint a placeholder image; it paints itself again.
      _nextPage.disablePaintTransformedImage();
      cleanUp();
      _callback.onAnimationFinished(false);
      return;
    }
    Animator.Builder builder = new Animator.Builder(TIMING_SOURCE)
        .setDuration(getTransitionDuration(), TimeUnit.MILLISECONDS)
        .setInterpolator(getInterpolator())
        .addTarget(this);
    if (targets != null) {
      builder.addTargets(targets);
    }
    // A reversed run plays the fractions from 1 down to 0.
    if (_direction == Direction.REVERSED) {
      builder.setStartDirection(Animator.Direction.BACKWARD);
    }
    builder.build().start();
  }

  /**
   * Finishes the transition: the old page leaves the window and the next page becomes current.
   */
  @Override
  public void end(Animator source) {
    AppWindow appWindow = _appWindow;
    AppPage previousPage = _previousPage;
    AppPage nextPage = _nextPage;
    cleanUp();
    if (previousPage != nextPage) {
      appWindow.getDialog().remove(previousPage);
    }
    appWindow.pageChanged(nextPage);
    _callback.onAnimationFinished(true);
  }

  /**
   * Forgets the transition, so the animator can take the next one.
   */
  protected void cleanUp() {
    _appWindow = null;
    _previousPage = null;
    _nextPage = null;
    _direction = null;
  }

  public AppWindow getAppWindow() {
    return _appWindow;
  }

  public AppPage getPreviousPage() {
    return _previousPage;
  }

  public AppPage getNextPage() {
    return _nextPage;
  }

  public Direction getDirection() {
    return _direction;
  }

  protected int getTransitionDuration() {
    return DEFAULT_DURATION_MILLIS;
  }

  protected Interpolator getInterpolator() {
    return LinearInterpolator.getInstance();
  }

  protected abstract TimingTarget[] getTimingTargetsForSinglePageTransition(AppPage page)
      throws UnsupportedPageAnimationException;

  protected abstract TimingTarget[] getTimingTargetsForTwoPageTransition(AppPage currentPage, AppPage nextPage)
      throws UnsupportedPageAnimationException;
}
