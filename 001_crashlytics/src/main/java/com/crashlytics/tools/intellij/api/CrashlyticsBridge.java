package com.crashlytics.tools.intellij.api;

import com.crashlytics.tools.bootstrap.Bootstrapper;
import com.intellij.openapi.actionSystem.ToggleAction;

public interface CrashlyticsBridge {

  public ToggleAction getCrashlyticsActionDelegate();
  public boolean requestUnload();
  /**
   * Withdraws a request made through requestUnload.
   */
  public void cancelUnloadRequest();
  public void initializeUpdater(Bootstrapper bootstrapper, String id, String channel, long delay, long interval);
  public void checkForUpdatesImmediately();
}
