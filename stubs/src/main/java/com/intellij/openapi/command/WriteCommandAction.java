// Stand-in for the IDE: an edit command, run inline as a write action.
package com.intellij.openapi.command;

import com.intellij.openapi.project.Project;

public abstract class WriteCommandAction {

  public abstract static class Simple extends WriteCommandAction {
    private final String _name;

    protected Simple(Project project, String name) {
      _name = name;
    }

    protected abstract void run() throws Throwable;

    public void execute() {
      try {
        run();
      } catch (RuntimeException | Error e) {
        throw e;
      } catch (Throwable t) {
        throw new RuntimeException(_name + " failed", t);
      }
    }
  }
}
