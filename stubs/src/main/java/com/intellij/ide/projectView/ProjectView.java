// Stand-in for the IDE: the project view; the host frame has no file tree, so there is no pane.
package com.intellij.ide.projectView;

import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.openapi.project.Project;

public class ProjectView {
  private static final ProjectView INSTANCE = new ProjectView();

  public static ProjectView getInstance(Project project) {
    return INSTANCE;
  }

  /**
   * @return null: no pane is shown, so nothing is selected
   */
  public AbstractProjectViewPane getCurrentProjectViewPane() {
    return null;
  }
}
