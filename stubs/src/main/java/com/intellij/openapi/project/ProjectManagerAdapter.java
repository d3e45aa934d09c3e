// Stand-in for the IDE: a project listener that ignores every event.
package com.intellij.openapi.project;

public class ProjectManagerAdapter implements ProjectManagerListener {
  @Override
  public void projectOpened(Project project) {
  }

  @Override
  public boolean canCloseProject(Project project) {
    return true;
  }

  @Override
  public void projectClosed(Project project) {
  }

  @Override
  public void projectClosing(Project project) {
  }
}
