// Stand-in for the IDE: a project's compiler, keeping the tasks run before and after each build.
package com.intellij.openapi.compiler;

import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CompilerManager {
  private static final Map<Project, CompilerManager> MANAGERS = new WeakHashMap<Project, CompilerManager>();

  private final List<CompileTask> _beforeTasks = new CopyOnWriteArrayList<CompileTask>();
  private final List<CompileTask> _afterTasks = new CopyOnWriteArrayList<CompileTask>();

  public static synchronized CompilerManager getInstance(Project project) {
    return MANAGERS.computeIfAbsent(project, p -> new CompilerManager());
  }

  /**
   * Tasks are only stored and nothing here runs them, whereas the IDE runs them around each build.
   */
  public void addBeforeTask(CompileTask task) {
    _beforeTasks.add(task);
  }

  public void addAfterTask(CompileTask task) {
    _afterTasks.add(task);
  }

  public CompileTask[] getBeforeTasks() {
    return _beforeTasks.toArray(new CompileTask[0]);
  }

  public CompileTask[] getAfterTasks() {
    return _afterTasks.toArray(new CompileTask[0]);
  }
}
