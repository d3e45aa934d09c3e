package com.crashlytics.tools.intellij;

import com.crashlytics.tools.intellij.api.CrashlyticsBridge;
import com.crashlytics.tools.intellij.api.IntelliJBridge;
import com.intellij.openapi.project.ProjectManager;

import java.lang.reflect.Method;

import org.osgi.framework.BundleActivator;

/**
 * Runs the core without OSGi, in the plugin's own class loader. As in OSGi, the host does not link
 * the core: it finds the core's activator by name, as Felix does from the bundle's manifest, and
 * does what its start does there, with the default Resources provider in place of the bundle's.
 */
public class NonOSGiPluginServices implements PluginServices {

    private static final String CORE_ACTIVATOR = "com.crashlytics.tools.intellij.core.CoreBundleActivator";
    private static final String CRASHLYTICS_BRIDGE = "com.crashlytics.tools.intellij.app.CrashlyticsBridgeImpl";
    private static final String RESOURCES = "com.crashlytics.tools.ide.app.Resources";

    private final BundleActivator _core;
    private final CrashlyticsBridge _crashBridge;

    public NonOSGiPluginServices() {
        try {
            Class<?> coreClass = Class.forName(CORE_ACTIVATOR);
            _core = (BundleActivator) coreClass.getConstructor().newInstance();
            coreClass.getMethod("init", IntelliJBridge.class).invoke(_core, INTELLIJ_BRIDGE);

            Method getIde = coreClass.getMethod("getIde");
            Method getResourceProvider = Class.forName(RESOURCES).getMethod("getResourceProvider");
            _crashBridge = (CrashlyticsBridge) Class.forName(CRASHLYTICS_BRIDGE)
                    .getConstructor(IntelliJBridge.class, getResourceProvider.getReturnType(), getIde.getReturnType())
                    .newInstance(INTELLIJ_BRIDGE, getResourceProvider.invoke(null), getIde.invoke(_core));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not start Crashlytics without OSGi", e);
        }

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
