package com.crashlytics.tools.ide.app;

/**
 * Told when an {@link AnimationPanel} transition starts and when it ends.
 */
public interface AnimationListener {
  void onAnimationStarted();

  void onAnimationEnded();
}
