package com.crashlytics.tools.intellij;

import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.intellij.api.CrashlyticsBridge;
import com.crashlytics.tools.intellij.app.CrashlyticsBridgeImpl;
import com.crashlytics.tools.intellij.core.CoreBundleActivator;
import com.intellij.openapi.project.ProjectManager;

/**
 * Runs the core without OSGi, in the plugin's own class loader: it does what the core's activator
 * does in its start, with the default Resources provider in place of the bundle's.
 */
public class NonOSGiPluginServices implements PluginServices {

    private final CoreBundleActivator _core;
    private final CrashlyticsBridge _crashBridge;

    public NonOSGiPluginServices() {
        _core = new CoreBundleActivator();
        _core.init(INTELLIJ_BRIDGE);
        _crashBridge = new CrashlyticsBridgeImpl(INTELLIJ_BRIDGE, Resources.getResourceProvider(), _core.getIde());

        ProjectManager projectManager = ProjectManager.getInstance();
        projectManager.addProjectManagerListener(_crashBridge);
        _crashBridge.initializeForProjects(projectManager.getOpenProjects());
    }

    @Override
    public CrashlyticsBridge getCrashlyticsBridge() {
        return _crashBridge;
    }

    @Override
    public void stop() {
        ProjectManager.getInstance().removeProjectManagerListener(_crashBridge);
        _crashBridge.dispose();
        try {
            _core.stop(null);
        } catch (Exception e) {
            CrashlyticsPlugin.LOG.error("Exception stopping Crashlytics", e);
        }
    }
}
