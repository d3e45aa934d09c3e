// Stand-in for the IDE: the project message topics the plugin subscribes to.
package com.intellij;

import com.intellij.openapi.project.ModuleListener;
import com.intellij.util.messages.Topic;

public class ProjectTopics {
  public static final Topic<ModuleListener> MODULES = new Topic<ModuleListener>("modules added or removed", ModuleListener.class);
}
