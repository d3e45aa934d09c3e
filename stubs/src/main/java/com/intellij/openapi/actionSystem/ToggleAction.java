// Stand-in for the IDE: an action that is on or off; performing it flips the state.
package com.intellij.openapi.actionSystem;

public abstract class ToggleAction extends AnAction {
  public abstract boolean isSelected(AnActionEvent event);

  public abstract void setSelected(AnActionEvent event, boolean state);

  @Override
  public void actionPerformed(AnActionEvent event) {
    setSelected(event, !isSelected(event));
  }
}
