// Stand-in for the IDE: a tool window listener that ignores every event.
package com.intellij.openapi.wm.ex;

public class ToolWindowManagerAdapter implements ToolWindowManagerListener {
  @Override
  public void toolWindowRegistered(String id) {
  }

  @Override
  public void stateChanged() {
  }
}
