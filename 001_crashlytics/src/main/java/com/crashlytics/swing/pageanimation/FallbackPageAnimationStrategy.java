/*
 * Registers a reduced set of page animations for the same five types: flip is served by a
 * cross-fade, the slide and peel animators receive false as their flag, and the peel has no
 * auxiliary transformer.
 */
package com.crashlytics.swing.pageanimation;

import com.crashlytics.swing.pageanimation.PageAnimator.Type;
import com.crashlytics.swing.pageanimation.animation.CrossFadePageAnimator;
import com.crashlytics.swing.pageanimation.animation.PeelPageAnimator;
import com.crashlytics.swing.pageanimation.animation.ShakeAnimator;
import com.crashlytics.swing.pageanimation.animation.SlidePageAnimator;

class FallbackPageAnimationStrategy extends PageAnimationStrategy {

  @Override
  protected void retrieveSupportedAnimations(final AnimatorHashMap animations) {
    animations.put(Type.SLIDE, new SlidePageAnimator(this, false));
    animations.put(Type.CROSS_FADE, new CrossFadePageAnimator(this));
    animations.put(Type.FLIP, new CrossFadePageAnimator(this));
    animations.put(Type.SHAKE, new ShakeAnimator(this));
    animations.put(Type.PEEL, new PeelPageAnimator(this, false));
  }
}
