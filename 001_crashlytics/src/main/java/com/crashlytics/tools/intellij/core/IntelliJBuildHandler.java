package com.crashlytics.tools.intellij.core;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.project.AndroidBuildHandler;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.DefaultAndroidBuildHandler;
import com.crashlytics.tools.android.project.ResourceUpdateData;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;

/**
 * Handles transient build state related to generating resources.
 */
public class IntelliJBuildHandler implements AndroidBuildHandler {
  private final AndroidProject _project;
  private final DefaultAndroidBuildHandler _delegateBuildHandler;

  public IntelliJBuildHandler(WebApi api, AndroidProject androidProject) {
    _project = androidProject;
    _delegateBuildHandler = new DefaultAndroidBuildHandler(api, androidProject);
  }

  @Override
  public void notifyBuildEvent() {
    _delegateBuildHandler.notifyBuildEvent();
  }

  @Override
  public ResourceUpdateData updateBuildResources() throws IOException {
    // The delegate writes the files first. The refreshes below then make the IDE's virtual file
    // system see files that changed outside the editor.
    ResourceUpdateData updatedResources = _delegateBuildHandler.updateBuildResources();
    LocalFileSystem localFileSystem = LocalFileSystem.getInstance();

    // refresh file in IntelliJ
    localFileSystem.refreshAndFindFileByIoFile(_project.getResourceFile());

    // refresh assets folder in IntelliJ
    localFileSystem.refreshAndFindFileByIoFile(_project.getAssetsDir());

    return updatedResources;
  }

  @Override
  public void cleanBuildResources() {
    _delegateBuildHandler.cleanBuildResources();

    // Pause briefly before refreshing the removed files.
    try {
      // An interruption only ends this pause early, and cleanup still goes on.
      Thread.sleep(500);
    } catch (InterruptedException ignored) {
    }

    // Refresh each of the created files and directories in IntelliJ.
    safeRefreshFileRemoval(_project.getResourceFile());
    safeRefreshFileRemoval(_project.getAssetsDir());
  }


  /**
   * Refreshes the file in IntelliJ, ignoring files that are no longer known to the file system.
   */
  @SuppressWarnings("ConstantConditions")
  private void safeRefreshFileRemoval(File file) {
    // findFileByIoFile returns null for a file the virtual file system does not know. The caught
    // NullPointerException covers that case.
    VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByIoFile(file);
    try {
      // Runs synchronously (false) and recursively (true), so the contents of a directory are
      // refreshed too.
      virtualFile.refresh(false, true);
    } catch (NullPointerException npe) {
      // Do nothing, the file no longer exists
    }
  }
}
