package com.crashlytics.tools.intellij.api;

import com.crashlytics.tools.bootstrap.Bootstrapper;
import com.crashlytics.tools.bootstrap.UpdateManager;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManagerListener;

/**
 * What the host calls on the core. The host registers it for project events once bound.
 */
public interface CrashlyticsBridge extends ProjectManagerListener {

  public ToggleAction getCrashlyticsActionDelegate();
  public boolean requestUnload();
  /**
   * Withdraws a request made through requestUnload.
   */
  public void cancelUnloadRequest();
  /**
   * Starts the update checks; the host keeps the returned updater.
   */
  public UpdateManager initializeUpdater(Bootstrapper bootstrapper, String id, String channel, long delay, long interval);
  public void checkForUpdatesImmediately();
  public void initializeForProjects(Project... projects);
  public void dispose();
}
