// Stand-in for the IDE: told when a tool window is registered, shown or hidden.
package com.intellij.openapi.wm.ex;

public interface ToolWindowManagerListener {
  void toolWindowRegistered(String id);

  void stateChanged();
}
