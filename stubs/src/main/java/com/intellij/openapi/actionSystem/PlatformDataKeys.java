// Stand-in for the IDE: the data keys the plugin reads from action events.
package com.intellij.openapi.actionSystem;

import java.awt.Component;

public class PlatformDataKeys {
  public static final DataKey<Component> CONTEXT_COMPONENT = new DataKey<Component>("contextComponent");
}
