package com.crashlytics.tools.utils;

/**
 * Receives one result, such as a loaded value or a progress update.
 */
public interface Callback<T> {
  void call(T element);
}
