// Stand-in for the IDE: a project's modules are the *.iml files under its folder.
package com.intellij.openapi.module;

import com.intellij.ProjectTopics;
import com.intellij.openapi.project.ModuleListener;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Stream;

public class ModuleManager {
  private static final Map<Project, ModuleManager> MANAGERS = new WeakHashMap<Project, ModuleManager>();

  private final Project _project;
  private final Map<String, Module> _modules = new LinkedHashMap<String, Module>();
  private boolean _scanned;

  private ModuleManager(Project project) {
    _project = project;
  }

  public static synchronized ModuleManager getInstance(Project project) {
    ModuleManager manager = MANAGERS.get(project);
    if (manager == null) {
      manager = new ModuleManager(project);
      MANAGERS.put(project, manager);
      manager.refreshModules();
    }
    return manager;
  }

  public synchronized Module[] getModules() {
    return _modules.values().toArray(new Module[0]);
  }

  /**
   * Finds the *.iml files under the project folder again (hidden folders aside) and, after the
   * first look and once the project is open, tells ProjectTopics.MODULES about the modules added
   * and removed.
   */
  public void refreshModules() {
    List<Module> added = new ArrayList<Module>();
    List<Module> removed = new ArrayList<Module>();
    boolean publish;
    Path base = new File(_project.getBasePath()).toPath();
    synchronized (this) {
      Map<String, Module> found = new LinkedHashMap<String, Module>();
      try (Stream<Path> paths = Files.walk(base)) {
        // Modules come from walking the folder tree for *.iml files, skipping any relative path
        // with a part that starts with a dot, instead of from the project's module list as in the
        // IDE.
        paths.filter(p -> p.toString().endsWith(".iml") && !base.relativize(p).toString().matches("(.*/)?\\..*"))
            .sorted()
            .forEach(p -> {
              Module module = _modules.get(p.toString());
              if (module == null) {
                module = new Module(_project, p.toFile());
                added.add(module);
              }
              found.put(p.toString(), module);
            });
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      for (Map.Entry<String, Module> entry : _modules.entrySet()) {
        if (!found.containsKey(entry.getKey())) {
          removed.add(entry.getValue());
        }
      }
      _modules.clear();
      _modules.putAll(found);
      publish = _scanned && _project.isInitialized();
      _scanned = true;
    }
    // A renamed .iml file shows up as one removal and one addition. modulesRenamed is never sent,
    // unlike the IDE.
    if (publish) {
      ModuleListener publisher = _project.getMessageBus().syncPublisher(ProjectTopics.MODULES);
      for (Module module : removed) {
        publisher.moduleRemoved(_project, module);
      }
      for (Module module : added) {
        publisher.moduleAdded(_project, module);
      }
    }
  }

  /**
   * @return the module of that name, or null
   */
  public synchronized Module findModuleByName(String name) {
    for (Module module : _modules.values()) {
      if (module.getName().equals(name)) {
        return module;
      }
    }
    return null;
  }
}
