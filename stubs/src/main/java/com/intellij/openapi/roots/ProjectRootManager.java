// Stand-in for the IDE: a project's roots.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;

public class ProjectRootManager {
  private final ProjectFileIndex _fileIndex;

  private ProjectRootManager(Project project) {
    _fileIndex = new ProjectFileIndex(project);
  }

  public static ProjectRootManager getInstance(Project project) {
    // New each call, not one per project.
    return new ProjectRootManager(project);
  }

  public ProjectFileIndex getFileIndex() {
    return _fileIndex;
  }
}
