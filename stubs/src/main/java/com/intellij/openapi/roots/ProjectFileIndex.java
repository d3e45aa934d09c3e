// Stand-in for the IDE: finds which module a file belongs to.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public class ProjectFileIndex {
  private final Project _project;

  ProjectFileIndex(Project project) {
    _project = project;
  }

  /**
   * @return the module whose folder holds the file most closely, or null
   */
  public Module getModuleForFile(VirtualFile file) {
    Module found = null;
    int foundLength = -1;
    for (Module module : ModuleManager.getInstance(_project).getModules()) {
      String root = new File(module.getModuleFilePath()).getParent();
      if ((file.getPath().equals(root) || file.getPath().startsWith(root + File.separator)) && root.length() > foundLength) {
        found = module;
        foundLength = root.length();
      }
    }
    return found;
  }
}
