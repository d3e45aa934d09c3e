/*
 * Extends the Gradle onboarder so that, after the parent's workspace changes, the IDE is asked to
 * resync the project's Gradle files. The extra change only schedules the sync on the Swing event
 * thread and returns at once. Line endings are fixed to "\n" whatever the source file uses.
 */
package com.crashlytics.tools.intellij.core;

import com.android.tools.idea.gradle.project.GradleProjectImporter;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.AndroidGradleOnboarder;
import com.crashlytics.tools.android.onboard.Code;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.PluginDescriptor;
import com.crashlytics.tools.android.onboard.Repository;
import com.crashlytics.tools.android.onboard.WorkspaceChange;
import com.crashlytics.tools.utils.GradleParser;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Optional;
import com.intellij.openapi.project.Project;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Gradle onboarder that adds an IDE specific project syncing hook.
 */
public class IntelliJGradleOnboarder extends AndroidGradleOnboarder {
  /**
   * The IntelliJ project handed to the Gradle sync request when the extra workspace change is
   * applied.
   */
  private final Project _project;

  public IntelliJGradleOnboarder(Project project,
      PluginDescriptor plugin, Collection<Repository> kitRepositories, List<Pair<Kit, Optional<String>>> kitsWithCurrentVersions, GradleParser parser, Code gradleCode) {
    super(plugin, kitRepositories, kitsWithCurrentVersions, parser, gradleCode);
    _project = project;
  }

  @Override
  public List<WorkspaceChange> getWorkspaceChanges() {
    // Copying into a new list lets the sync change be appended after the parent's changes without
    // modifying the list the parent returned.
    List<WorkspaceChange> workspaceChanges = new LinkedList<WorkspaceChange>(super.getWorkspaceChanges());
    workspaceChanges.add(new WorkspaceChange() {
      @Override
      public void applyChange() throws OnboardException {
        // applyChange returns before the sync runs, so it never throws OnboardException itself,
        // and sync failures never reach its caller.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            try {
              GradleProjectImporter gradleProjectImporter = GradleProjectImporter.getInstance();
              gradleProjectImporter.requestProjectSync(_project, null);

              DeveloperTools.logD("Refreshed Gradle Build script for project..");
            } catch (Throwable e) {
              DeveloperTools.logW("No gradle importer found.", e);
            }
          }
        });
      }
    });
    return workspaceChanges;
  }

  @Override
  protected String getLineSeparator(String source) {
    // The source argument is ignored; "\n" is returned even for text that uses "\r\n".
    return "\n";
  }
}
