// Stand-in for the IDE: a pane of the project view.
package com.intellij.ide.projectView.impl;

public abstract class AbstractProjectViewPane {
  public abstract Object getSelectedElement();
}
