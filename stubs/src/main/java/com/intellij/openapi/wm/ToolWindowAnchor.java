// Stand-in for the IDE: the side of the frame a tool window sits on.
package com.intellij.openapi.wm;

public class ToolWindowAnchor {
  public static final ToolWindowAnchor RIGHT = new ToolWindowAnchor("right");

  private final String _side;

  private ToolWindowAnchor(String side) {
    _side = side;
  }

  @Override
  public String toString() {
    return _side;
  }
}
