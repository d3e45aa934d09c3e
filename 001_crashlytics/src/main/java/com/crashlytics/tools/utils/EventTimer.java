package com.crashlytics.tools.utils;

/**
 * Throttles an event: it may fire once the delay has passed since the last firing (or the start).
 */
public class EventTimer {
  private final long _delay;
  private long _lastFired;

  public EventTimer(long start, long delay) {
    _lastFired = start;
    _delay = delay;
  }

  /**
   * @return true, and restarts the delay, when the delay has passed; false otherwise.
   */
  public synchronized boolean fire() {
    long now = System.currentTimeMillis();
    if (now - _lastFired >= _delay) {
      _lastFired = now;
      return true;
    }
    return false;
  }
}
