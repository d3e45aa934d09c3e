// Stand-in for the IDE: told when a project's modules change (topic ProjectTopics.MODULES).
package com.intellij.openapi.project;

import com.intellij.openapi.module.Module;

import java.util.List;

public interface ModuleListener {
  void moduleAdded(Project project, Module module);

  void moduleRemoved(Project project, Module module);

  void modulesRenamed(Project project, List<Module> modules);
}
