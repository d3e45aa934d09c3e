// Stand-in for the IDE: told when projects open and close.
package com.intellij.openapi.project;

public interface ProjectManagerListener {
  void projectOpened(Project project);

  boolean canCloseProject(Project project);

  void projectClosed(Project project);

  void projectClosing(Project project);
}
