// Stand-in for the IDE: a module is an *.iml file; its content is the folder that holds it.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleOrderEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Module {
  private final Project _project;
  private final File _imlFile;

  Module(Project project, File imlFile) {
    _project = project;
    _imlFile = imlFile.getAbsoluteFile();
  }

  public String getName() {
    return _imlFile.getName().substring(0, _imlFile.getName().length() - ".iml".length());
  }

  public String getModuleFilePath() {
    return _imlFile.getPath();
  }

  public VirtualFile getModuleFile() {
    return LocalFileSystem.getInstance().findFileByIoFile(_imlFile);
  }

  public boolean isLoaded() {
    // True only while the .iml file exists on disk, rather than following the IDE's loaded or
    // unloaded module state.
    return _imlFile.exists();
  }

  public Project getProject() {
    return _project;
  }

  public GlobalSearchScope getModuleContentScope() {
    // The content is the whole folder holding the .iml file, not the content roots read from the
    // module's configuration as in the IDE.
    return new GlobalSearchScope(_imlFile.getParentFile());
  }

  /**
   * @return the module's folder and those of the modules it depends on, directly or not
   */
  public GlobalSearchScope getModuleContentWithDependenciesScope() {
    List<File> roots = new ArrayList<File>();
    List<Module> pending = new ArrayList<Module>();
    pending.add(this);
    while (!pending.isEmpty()) {
      Module module = pending.remove(0);
      File root = module._imlFile.getParentFile();
      if (roots.contains(root)) {
        continue;
      }
      roots.add(root);
      for (OrderEntry entry : ModuleRootManager.getInstance(module).getOrderEntries()) {
        if (entry instanceof ModuleOrderEntry && ((ModuleOrderEntry) entry).getModule() != null) {
          pending.add(((ModuleOrderEntry) entry).getModule());
        }
      }
    }
    return new GlobalSearchScope(roots.toArray(new File[0]));
  }

  @Override
  public String toString() {
    return "Module " + getName();
  }
}
