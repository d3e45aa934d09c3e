// Stand-in for the IDE: an action the plugin declares; the host shows it as a toolbar button.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
  public abstract void actionPerformed(AnActionEvent event);

  public void update(AnActionEvent event) {
  }
}
