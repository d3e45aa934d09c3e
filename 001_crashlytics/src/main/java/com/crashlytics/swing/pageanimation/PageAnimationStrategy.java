package com.crashlytics.swing.pageanimation;

import com.crashlytics.swing.pageanimation.animator.NoPageAnimator;
import com.crashlytics.swing.pageanimation.animator.PageAnimator;
import com.crashlytics.swing.pageanimation.animator.PageAnimator.Direction;
import com.crashlytics.swing.pageanimation.animator.PageAnimator.Type;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppWindow;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Defines a strategy for handling page transition animations. A strategy includes a map of
 * supported animations, which are used to transition an {@link AppWindow} from one
 * {@link AppPage} to another.
 *
 * @see {@link PageAnimationStrategyFactory} for how to get a strategy.
 */
public class PageAnimationStrategy implements PageAnimationCompleteCallback {

  private final AnimatorHashMap _animators = new AnimatorHashMap();
  /**
   * The head is the animation that is running. It stays queued until its animator reports a
   * performed animation.
   */
  private Queue<PageAnimationDescriptor> _animationQueue = new ConcurrentLinkedQueue<PageAnimationDescriptor>();

  protected PageAnimationStrategy(Map<Type, PageAnimator> animators) {
    // NONE goes in first so that getOrDefault has a fallback for types missing from animators.
    _animators.put(Type.NONE, new NoPageAnimator());
    _animators.putAll(animators);

    // Every animator, including NONE, reports back here, so the queue keeps advancing.
    for (PageAnimator animator : _animators.values()) {
      animator.setPageAnimationCompleteCallback(this);
    }
  }

  /**
   * Animate from one {@link AppPage} to another within an {@link AppWindow}.
   */
  public final void animate(AppWindow appWindow, AppPage firstPage, AppPage secondPage,
      Type type, Direction direction) {
    DeveloperTools.logD("Crashlytics transition from " + firstPage.getClass().getName() +
        " to " + secondPage.getClass().getName() +
        " (" + type.name().toLowerCase() +
        ", " + direction.name().toLowerCase() + ")");

    // Checked before adding: only a request that finds the queue empty starts at once. Later ones
    // wait for onAnimationFinished.
    boolean idle = _animationQueue.isEmpty();
    PageAnimationDescriptor desc = new PageAnimationDescriptor(appWindow, firstPage, secondPage, type, direction);
    _animationQueue.add(desc);
    if (idle) {
      _animators.getOrDefault(type).animate(appWindow, firstPage, secondPage, direction);
    }
  }

  /**
   * Animate to an {@link AppPage} if no page was specified before
   * (i.e. this is the initial page transition).
   */
  public final void animate(AppWindow appWindow, AppPage page, Type type, Direction direction) {
    DeveloperTools.logD("Crashlytics transition to " + page.getClass().getName() +
        " (" + type.name().toLowerCase() +
        ", " + direction.name().toLowerCase() + ")");

    boolean idle = _animationQueue.isEmpty();
    PageAnimationDescriptor desc = new PageAnimationDescriptor(appWindow, page, null, type, direction);
    _animationQueue.add(desc);
    if (idle) {
      _animators.getOrDefault(type).animate(appWindow, page, direction);
    }
  }

  @Override
  public void onAnimationFinished(boolean animationWasPerformed) {
    // Only a performed animation is dequeued. After a failure, the same head is run again with the
    // NONE animator.
    if (animationWasPerformed) {
      _animationQueue.remove();
    }
    // Nothing is left waiting, so the strategy goes idle and the next animate call starts
    // directly.
    if (animationWasPerformed && _animationQueue.isEmpty()) {
      return;
    }

    PageAnimationDescriptor desc = _animationQueue.element();
    Type type = animationWasPerformed ? desc.type : Type.NONE;
    // The window has moved off the page this request starts from. The request is dropped as if it
    // had finished.
    if (desc.appWindow.getCurrentPage() != desc.firstPage) {
      DeveloperTools.logD("Crashlytics encountered a stale animation request: " + desc);
      // Passing true removes the stale head and moves on to the next entry.
      onAnimationFinished(true);
    } else if (desc.secondPage != null) {
      _animators.getOrDefault(type).animate(desc.appWindow, desc.firstPage, desc.secondPage, desc.direction);
    } else {
      _animators.getOrDefault(type).animate(desc.appWindow, desc.firstPage, desc.direction);
    }
  }
}
