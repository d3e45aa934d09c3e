/*
 * Each implementation starts the core when it is constructed and shuts it down in stop.
 * NonOSGiPluginServices hands INTELLIJ_BRIDGE both to the core's init and to its
 * CrashlyticsBridgeImpl, so the core reaches the IDE through these getters.
 */
package com.crashlytics.tools.intellij;

import com.crashlytics.tools.intellij.api.CrashlyticsBridge;
import com.crashlytics.tools.intellij.api.IntelliJBridge;
import com.intellij.ide.FrameStateManager;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.wm.ex.ToolWindowManagerEx;

/**
 * Runs the core, in OSGi or not, and holds the CrashlyticsBridge it publishes.
 */
public interface PluginServices {

    /**
     * The IDE as the core sees it: the IDE's own singletons.
     */
    public static final IntelliJBridge INTELLIJ_BRIDGE = new IntelliJBridge() {
        // Each getter looks up the IDE's singleton on every call rather than holding it, so
        // building the constant calls nothing in the IDE.
        public ApplicationInfo getApplicationInfo() {
            return ApplicationInfo.getInstance();
        }

        // The core logs through the plugin's own logger.
        public Logger getIntelliJLogger() {
            return CrashlyticsPlugin.LOG;
        }

        // The id string is wrapped as a PluginId, the type that PluginManager looks plugins up by.
        public IdeaPluginDescriptor getIdeaPlugin(String id) {
            return PluginManager.getPlugin(PluginId.getId(id));
        }

        public PropertiesComponent getPropertiesComponent() {
            return PropertiesComponent.getInstance();
        }

        public ToolWindowManagerEx getToolWindowManagerExFor(Project project) {
            return ToolWindowManagerEx.getInstanceEx(project);
        }

        public ProjectManager getProjectManager() {
            return ProjectManager.getInstance();
        }

        public FrameStateManager getFrameStateManager() {
            return FrameStateManager.getInstance();
        }
    };

    /**
     * Returns null while no bridge is bound.
     */
    public CrashlyticsBridge getCrashlyticsBridge();

    /**
     * In NonOSGiPluginServices, stop removes the bridge as a project listener, disposes it, and
     * then stops the core, logging a core failure instead of throwing it.
     */
    public void stop();
}
