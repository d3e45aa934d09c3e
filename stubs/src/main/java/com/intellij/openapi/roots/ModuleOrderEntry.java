// Stand-in for the IDE: a module's dependency on another module of the project.
package com.intellij.openapi.roots;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;

public class ModuleOrderEntry implements OrderEntry {
  private final Project _project;
  private final String _moduleName;

  ModuleOrderEntry(Project project, String moduleName) {
    _project = project;
    _moduleName = moduleName;
  }

  /**
   * @return the module, or null when the project has none of that name
   */
  public Module getModule() {
    return ModuleManager.getInstance(_project).findModuleByName(_moduleName);
  }

  @Override
  public String getPresentableName() {
    return _moduleName;
  }
}
