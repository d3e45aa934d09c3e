package com.crashlytics.tools.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates daemon threads named "<name> #<n>", so the plugin's workers are easy to tell apart and
 * never keep the host from exiting.
 */
public class NamedThreadBuilder implements ThreadFactory {
  private final String _name;
  private final AtomicInteger _count = new AtomicInteger();

  public NamedThreadBuilder(String name) {
    _name = name;
  }

  @Override
  public Thread newThread(Runnable r) {
    Thread thread = new Thread(r, _name + " #" + _count.incrementAndGet());
    thread.setDaemon(true);
    return thread;
  }
}
