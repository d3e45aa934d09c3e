// Stand-in for the IDE: a module listener that ignores every event.
package com.intellij.openapi.project;

import com.intellij.openapi.module.Module;

import java.util.List;

public class ModuleAdapter implements ModuleListener {
  @Override
  public void moduleAdded(Project project, Module module) {
  }

  @Override
  public void moduleRemoved(Project project, Module module) {
  }

  @Override
  public void modulesRenamed(Project project, List<Module> modules) {
  }
}
