/*
 * Registers the full set of page animations, one animator per animation type, each created with
 * this strategy passed in. The slide and peel animators receive true as their flag, and the peel
 * also gets a ribbon clipping transformer drawn over its frames.
 */
package com.crashlytics.swing.pageanimation;

import com.crashlytics.swing.pageanimation.PageAnimator.Type;
import com.crashlytics.swing.pageanimation.animation.CrossFadePageAnimator;
import com.crashlytics.swing.pageanimation.animation.FlipPageAnimator;
import com.crashlytics.swing.pageanimation.animation.PeelPageAnimator;
import com.crashlytics.swing.pageanimation.animation.RibbonClipAuxiliaryTransformer;
import com.crashlytics.swing.pageanimation.animation.ShakeAnimator;
import com.crashlytics.swing.pageanimation.animation.SlidePageAnimator;

class DefaultPageAnimationStrategy extends PageAnimationStrategy {
  @Override
  protected void retrieveSupportedAnimations(final AnimatorHashMap animations) {
    animations.put(Type.SLIDE, new SlidePageAnimator(this, true));
    animations.put(Type.CROSS_FADE, new CrossFadePageAnimator(this));
    animations.put(Type.FLIP, new FlipPageAnimator(this));
    animations.put(Type.SHAKE, new ShakeAnimator(this));
    animations.put(Type.PEEL, new PeelPageAnimator(this, true, new RibbonClipAuxiliaryTransformer(0.8)));
  }
}
