package com.crashlytics.swing.pageanimation;

import com.crashlytics.swing.pageanimation.animator.CrossFadePageAnimator;
import com.crashlytics.swing.pageanimation.animator.FlipPageAnimator;
import com.crashlytics.swing.pageanimation.animator.PageAnimator;
import com.crashlytics.swing.pageanimation.animator.PageAnimator.Type;
import com.crashlytics.swing.pageanimation.animator.PeelPageAnimator;
import com.crashlytics.swing.pageanimation.animator.RibbonClipAuxiliaryTransformer;
import com.crashlytics.swing.pageanimation.animator.ShakeAnimator;
import com.crashlytics.swing.pageanimation.animator.SlidePageAnimator;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Factory for creating {@link PageAnimationStrategy} instances that implement the supported
 * page animation types. For animations that depend on transparency support, a different
 * set of animators may be returned.
 *
 * @see {@link PageAnimationStrategy}.
 * @see {@link PageAnimator}.
 */
public class PageAnimationStrategyFactory {

  /**
   * These animator instances belong to one factory instance, so each strategy gets its own.
   */
  private final Map<Type, PageAnimator> _defaultAnimators = ImmutableMap.<Type, PageAnimator>builder()
      .put(Type.SLIDE, new SlidePageAnimator(true))
      .put(Type.SLIDE_VERTICAL, new CrossFadePageAnimator())
      .put(Type.CROSS_FADE, new CrossFadePageAnimator())
      .put(Type.FLIP, new FlipPageAnimator())
      .put(Type.SHAKE, new ShakeAnimator())
      .put(Type.PEEL, new PeelPageAnimator(true, new RibbonClipAuxiliaryTransformer(0.8)))
      .build();

  /**
   * Used without transparency: FLIP becomes a cross fade, SLIDE and PEEL are built with false, and
   * PEEL has no ribbon transformer.
   */
  private final Map<Type, PageAnimator> _fallbackAnimators = ImmutableMap.<Type, PageAnimator>builder()
      .put(Type.SLIDE, new SlidePageAnimator(false))
      .put(Type.SLIDE_VERTICAL, new CrossFadePageAnimator())
      .put(Type.CROSS_FADE, new CrossFadePageAnimator())
      .put(Type.FLIP, new CrossFadePageAnimator())
      .put(Type.SHAKE, new ShakeAnimator())
      .put(Type.PEEL, new PeelPageAnimator(false))
  .build();

  /**
   * Get a new {@link PageAnimationStrategy} that supports the specified animations
   */
  public static PageAnimationStrategy create(boolean supportsTranparency) {
    // Types absent from the chosen map fall back to NONE in the strategy.
    PageAnimationStrategyFactory factory = new PageAnimationStrategyFactory();
    return new PageAnimationStrategy(supportsTranparency ? factory._defaultAnimators : factory._fallbackAnimators);
  }

  /**
   * Instantiated only by {@link #create(boolean)}.
   */
  private PageAnimationStrategyFactory() {}
}
