/*
 * Thrown when an animator cannot build timing targets for a transition.
 */
package com.crashlytics.swing.pageanimation;

public class UnsupportedPageAnimationException extends Exception {
  private static final long serialVersionUID = 979872042736093517L;
}
