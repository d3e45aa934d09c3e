package com.crashlytics.tools.ide.app;

/**
 * An {@link AnimationListener} that ignores both events; override only the one needed.
 */
public abstract class AnimationAdapter implements AnimationListener {
  @Override
  public void onAnimationStarted() {
  }

  @Override
  public void onAnimationEnded() {
  }
}
