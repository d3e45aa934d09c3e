/*
 * Declares the accessors through which the code reaches IntelliJ platform services: application
 * info, the logger, plugin descriptors looked up by id, stored properties, the project manager and
 * frame state.
 */
package com.crashlytics.tools.intellij.api;

import com.intellij.ide.FrameStateManager;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;

// Define a "safe" interface for our IntelliJ interactions.
public interface IntelliJBridge {

  public ApplicationInfo getApplicationInfo();
  public Logger getIntelliJLogger();
  public IdeaPluginDescriptor getIdeaPlugin(String id);
  public PropertiesComponent getPropertiesComponent();
  /**
   * Takes a project because the tool window manager returned here is per project.
   */
  public ToolWindowManagerEx getToolWindowManagerExFor(Project project);
  public ProjectManager getProjectManager();
  public FrameStateManager getFrameStateManager();
}
