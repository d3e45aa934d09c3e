// Stand-in for the IDE: the event an action is updated or performed with.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

import java.awt.Component;
import java.awt.event.InputEvent;

public class AnActionEvent {
  private final Project _project;
  private final Presentation _presentation;
  private final InputEvent _inputEvent;
  private final Component _contextComponent;

  public AnActionEvent(Project project, Presentation presentation, InputEvent inputEvent, Component contextComponent) {
    _project = project;
    _presentation = presentation;
    _inputEvent = inputEvent;
    _contextComponent = contextComponent;
  }

  public Project getProject() {
    return _project;
  }

  public Presentation getPresentation() {
    return _presentation;
  }

  public InputEvent getInputEvent() {
    return _inputEvent;
  }

  @SuppressWarnings("unchecked")
  public <T> T getData(DataKey<T> key) {
    // Only CONTEXT_COMPONENT is answered and every other key gives null, whereas the IDE looks
    // keys up in the event's data context.
    return key == PlatformDataKeys.CONTEXT_COMPONENT ? (T) _contextComponent : null;
  }
}
