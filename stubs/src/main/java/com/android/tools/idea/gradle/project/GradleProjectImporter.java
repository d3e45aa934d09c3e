// Stand-in for the IDE's Gradle sync: logs the sync asked for and finds the modules again.
package com.android.tools.idea.gradle.project;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;

public class GradleProjectImporter {
  private static final GradleProjectImporter INSTANCE = new GradleProjectImporter();
  private static final Logger LOG = Logger.getInstance("GradleProjectImporter");

  public static GradleProjectImporter getInstance() {
    return INSTANCE;
  }

  /**
   * The listener is never called and no Gradle build runs, unlike the real importer's sync.
   */
  public void requestProjectSync(Project project, Object listener) {
    LOG.info("Gradle sync requested for " + project);
    ModuleManager.getInstance(project).refreshModules();
  }

  public void reImportProject(Project project, Object listener) {
    LOG.info("Gradle re-import requested for " + project);
    ModuleManager.getInstance(project).refreshModules();
  }
}
