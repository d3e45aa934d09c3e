// Stand-in for the IDE: what a plugin's META-INF/plugin.xml declares.
package com.intellij.ide.plugins;

import java.io.File;
import java.util.List;
import java.util.Map;

public class IdeaPluginDescriptor {
  private final String _id;
  private final String _name;
  private final String _version;
  private final File _path;
  private final List<String> _applicationComponents;
  private final List<Map<String, String>> _actions;

  IdeaPluginDescriptor(String id, String name, String version, File path,
                       List<String> applicationComponents, List<Map<String, String>> actions) {
    _id = id;
    _name = name;
    _version = version;
    _path = path;
    _applicationComponents = applicationComponents;
    _actions = actions;
  }

  public String getPluginId() {
    return _id;
  }

  public String getName() {
    return _name;
  }

  public String getVersion() {
    return _version;
  }

  /**
   * @return the class-path entry, a jar or a folder, that holds the plugin.xml
   */
  public File getPath() {
    return _path;
  }

  /**
   * @return the implementation class names of the application components
   */
  public List<String> getApplicationComponents() {
    return _applicationComponents;
  }

  /**
   * @return each action's attributes (id, class, text, description, icon)
   */
  public List<Map<String, String>> getActions() {
    return _actions;
  }
}
