// Stand-in for the IDE: a plugin part that lives as long as the application.
package com.intellij.openapi.components;

public interface ApplicationComponent {
  void initComponent();

  void disposeComponent();

  String getComponentName();
}
