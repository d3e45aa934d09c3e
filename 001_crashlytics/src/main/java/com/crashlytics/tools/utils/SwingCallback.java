package com.crashlytics.tools.utils;

import javax.swing.SwingUtilities;

/**
 * Hands each call on to the wrapped callback on the Swing event thread.
 */
public class SwingCallback<T> implements Callback<T> {
  private final Callback<T> _delegate;

  private SwingCallback(Callback<T> delegate) {
    _delegate = delegate;
  }

  public static <T> SwingCallback<T> from(Callback<T> delegate) {
    return new SwingCallback<T>(delegate);
  }

  @Override
  public void call(final T element) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        _delegate.call(element);
      }
    });
  }
}
