package com.crashlytics.tools.utils;

/**
 * A status message and how far along the work is, in percent (100 means done).
 */
public class Progress {
  public final String message;
  public final int percent;

  public Progress(String message, int percent) {
    this.message = message;
    this.percent = percent;
  }
}
