/*
 * Tells a strategy whether an animator's transition actually ran.
 */
package com.crashlytics.swing.pageanimation;

public interface PageAnimationCompleteCallback {
  public void onAnimationFinished(boolean animationWasPerformed);
}
