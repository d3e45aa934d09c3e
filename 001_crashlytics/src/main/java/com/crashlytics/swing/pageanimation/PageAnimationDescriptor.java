/*
 * Holds one requested page transition that PageAnimationStrategy queues until the running
 * animation finishes. The strategy compares it against the window's current page to drop stale
 * requests.
 */
package com.crashlytics.swing.pageanimation;

import com.crashlytics.swing.pageanimation.animator.PageAnimator.Direction;
import com.crashlytics.swing.pageanimation.animator.PageAnimator.Type;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppWindow;

/**
 * Immutable representation of a page animation.
 */
class PageAnimationDescriptor {

  public final AppWindow appWindow;
  public final AppPage firstPage;
  /**
   * This is null for an initial single-page transition, and the strategy uses that null to choose
   * the one-page animate call.
   */
  public final AppPage secondPage;
  public final Type type;
  public final Direction direction;

  public PageAnimationDescriptor(AppWindow appWindow, AppPage firstPage,
      AppPage secondPage, Type type, Direction direction) {
    this.appWindow = appWindow;
    this.firstPage = firstPage;
    this.secondPage = secondPage;
    this.type = type;
    this.direction = direction;
  }

  /**
   * Each field is folded in with multiplier 31, and a null field counts as 0. Because equals
   * accepts only identical references, equal descriptors always produce the same hash.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((appWindow == null) ? 0 : appWindow.hashCode());
    result = prime * result + ((direction == null) ? 0 : direction.hashCode());
    result = prime * result + ((firstPage == null) ? 0 : firstPage.hashCode());
    result = prime * result + ((secondPage == null) ? 0 : secondPage.hashCode());
    result = prime * result + ((type == null) ? 0 : type.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof PageAnimationDescriptor)) {
      return false;
    }
    PageAnimationDescriptor other = (PageAnimationDescriptor) obj;
    // References are compared with == rather than equals, so two descriptors holding distinct but
    // equal pages are unequal. This is exact for the enum fields.
    return appWindow == other.appWindow &&
        firstPage == other.firstPage &&
        secondPage == other.secondPage &&
        direction == other.direction &&
        type == other.type;
  }

  /**
   * The strategy logs this text when it drops a stale request.
   */
  @Override
  public String toString() {
    return "animation: [appWindow: " + appWindow + "; firstPage: " + firstPage +
        "; secondPage: " + secondPage + "; type: " + type + "; direction: " +
        direction + "]";
  }
}
