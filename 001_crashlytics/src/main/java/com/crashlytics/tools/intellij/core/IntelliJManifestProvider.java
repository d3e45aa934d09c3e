package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.project.AbstractManifestProvider;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.ManifestData;
import com.intellij.openapi.project.Project;

import java.io.IOException;

/**
 * The manifest of an IntelliJ module's Android project, read from the editor's document so that
 * unsaved edits count.
 */
public class IntelliJManifestProvider extends AbstractManifestProvider {

  private final IntelliJIDE _ide;
  private final IntelliJIdeProject _project;

  public IntelliJManifestProvider(IntelliJIDE ide, IntelliJIdeProject project) {
    _ide = ide;
    _project = project;
  }

  /**
   * The IntelliJ project the manifest's module belongs to.
   */
  public Project getProject() {
    return _project.getModule().getProject();
  }

  @Override
  protected AndroidProject getAndroidProject() throws IOException {
    return _ide.createAndroidProject(_project);
  }

  @Override
  public String getManifestString() throws ManifestData.ManifestIOException {
    try {
      return IntelliJUtils.virtualFileToDocument(
          IntelliJUtils.fileToVirtualFile(getManifestFile())).getText();
    } catch (IOException e) {
      throw new ManifestData.ManifestIOException(
          "Crashlytics could not read the manifest of " + _project.getName(), e);
    }
  }
}
