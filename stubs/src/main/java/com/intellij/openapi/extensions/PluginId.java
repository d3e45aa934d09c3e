// Stand-in for the IDE: a plugin's id.
package com.intellij.openapi.extensions;

public class PluginId {
  private final String _id;

  private PluginId(String id) {
    _id = id;
  }

  public static PluginId getId(String id) {
    return new PluginId(id);
  }

  public String getIdString() {
    return _id;
  }
}
