package com.crashlytics.api;

/**
 * Receives the links clicked in shown HTML.
 */
public interface NavigationHandler {
  void onNavigate(String href);
}
