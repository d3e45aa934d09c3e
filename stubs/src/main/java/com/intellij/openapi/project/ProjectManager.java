// Stand-in for the IDE: keeps the open projects and tells its listeners when one opens or closes.
package com.intellij.openapi.project;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
  private static final ProjectManager INSTANCE = new ProjectManager();

  private final List<Project> _openProjects = new CopyOnWriteArrayList<Project>();
  private final List<ProjectManagerListener> _listeners = new CopyOnWriteArrayList<ProjectManagerListener>();

  public static ProjectManager getInstance() {
    return INSTANCE;
  }

  public Project[] getOpenProjects() {
    return _openProjects.toArray(new Project[0]);
  }

  public void addProjectManagerListener(ProjectManagerListener listener) {
    _listeners.add(listener);
  }

  public void removeProjectManagerListener(ProjectManagerListener listener) {
    _listeners.remove(listener);
  }

  public Project loadProject(String path) {
    File dir = new File(path);
    // Only a folder is accepted, failing with IllegalArgumentException, while the IDE's
    // loadProject also takes a .ipr file.
    if (!dir.isDirectory()) {
      throw new IllegalArgumentException("Not a project folder: " + path);
    }
    return new Project(dir);
  }

  public void openProject(Project project) {
    _openProjects.add(project);
    project.setInitialized(true);
    for (ProjectManagerListener listener : _listeners) {
      listener.projectOpened(project);
    }
  }

  /**
   * @return false when a listener keeps the project open
   */
  public boolean closeProject(Project project) {
    for (ProjectManagerListener listener : _listeners) {
      if (!listener.canCloseProject(project)) {
        return false;
      }
    }
    for (ProjectManagerListener listener : _listeners) {
      listener.projectClosing(project);
    }
    _openProjects.remove(project);
    project.setInitialized(false);
    for (ProjectManagerListener listener : _listeners) {
      listener.projectClosed(project);
    }
    return true;
  }
}
