/*
 * An IntelliJ application component that sets up the Crashlytics tooling when the IDE starts.
 * initComponent raises the shared logger to INFO and records this object as the static instance.
 * It then picks whichever of the two plugin descriptors is installed and builds the plugin
 * services: a non-OSGi variant when the crashlytics.no_osgi property is set, otherwise an OSGi one
 * fed by the bundled zip archive. The bridge lookup, dispose and update check all delegate to
 * those services, or to the update manager the services hand back through setUpdateManager.
 * _plugin and _pluginId must be set before the OSGi services are created, because createOSGi reads
 * the plugin id through getInstance.
 */
package com.crashlytics.tools.intellij;

import com.crashlytics.tools.bootstrap.UpdateManager;
import com.crashlytics.tools.bootstrap.osgi.BundleArchiveProvider;
import com.crashlytics.tools.intellij.api.CrashlyticsBridge;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.PluginId;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public class CrashlyticsPlugin implements ApplicationComponent {

    public static final String IJ_PLUGIN_ID = "com.crashlytics.tools.intellij";
    public static final String AS_PLUGIN_ID = "com.crashlytics.tools.androidstudio";

    public final static Logger LOG = Logger.getInstance("Crashlytics");

    /**
     * Set during initComponent once logger setup succeeds; null before that, or if the reflective
     * level change fails.
     */
    private static CrashlyticsPlugin _plugin;

    private UpdateManager _updateManager;
    private PluginServices _services;
    /**
     * Whichever of the two plugin ids was found installed; it also names the per-plugin Felix
     * cache folder.
     */
    private String _pluginId;

    public static CrashlyticsPlugin getInstance() {
        return _plugin;
    }


    public void initComponent() {

        // force the underlying log4j logger to INFO via reflection
        ClassLoader loggerClassLoader = LOG.getClass().getClassLoader();
        try {
            // Level is loaded through the logger's own class loader so the Class object matches
            // the one setLevel expects; any failure here aborts initialization with a
            // RuntimeException.
            Class levelClass = loggerClassLoader.loadClass("org.apache.log4j.Level");
            Object o = levelClass.getField("INFO").get(null);

            Method setLevel = Logger.class.getMethod("setLevel", levelClass);
            setLevel.invoke(LOG, o);
        } catch (Exception e) {
            LOG.error(e);
            throw new RuntimeException(e);
        }

        // Must happen before the OSGi services are built, since createOSGi calls
        // getInstance().getPluginId().
        _plugin = this;

        ApplicationInfo ijInfo = ApplicationInfo.getInstance();
        String ijVersion = ijInfo.getVersionName() + " " + ijInfo.getMajorVersion() + "." + ijInfo.getMinorVersion();

        IdeaPluginDescriptor ijPlugin = PluginManager.getPlugin(PluginId.getId(IJ_PLUGIN_ID));
        IdeaPluginDescriptor asPlugin = PluginManager.getPlugin(PluginId.getId(AS_PLUGIN_ID));

        IdeaPluginDescriptor plugin = null;

        // Both descriptors present is treated as a fatal setup error rather than choosing one.
        if ((ijPlugin != null) && (asPlugin != null) ) {
            String msg = "Multiple Crashlytics plugins installed. Remove either " + IJ_PLUGIN_ID + " or " + AS_PLUGIN_ID;
            LOG.error(msg);
            throw new RuntimeException(msg);
        }

        if (ijPlugin != null) {
            plugin = ijPlugin;
            _pluginId = IJ_PLUGIN_ID;
        } else if (asPlugin != null) {
            plugin = asPlugin;
            _pluginId = AS_PLUGIN_ID;
        }

        // The display name is "Fabric" when the descriptor name starts with "fabric" in any case
        // (for example "Fabric for Android Studio"), and "Crashlytics" otherwise, including when
        // the name is null.
        String pluginName = ((plugin.getName() != null) && plugin.getName().toLowerCase().startsWith("fabric")) ? "Fabric" : "Crashlytics";
        String pluginVersion = plugin.getVersion();
        LOG.info("Crashlytics " + pluginVersion + " initialized for " + ijVersion);

        // Any value of the property, even an empty one, selects the non-OSGi services.
        if (System.getProperty("crashlytics.no_osgi") != null) {
            LOG.warn("ENTERING NO OSGI MODE");
            _services = new NonOSGiPluginServices();
        } else {
            try {
                OSGiPluginServices services = OSGiPluginServices.createOSGi(plugin.getPath(),
                        pluginVersion,
                        pluginName,
                        _bundleArchiveProvider);

                // Loading components also binds the CrashlyticsBridge and passes its update
                // manager back through setUpdateManager. _services is assigned only after that
                // succeeds.
                services.loadComponents();

                _services = services;
            } catch (Exception e) {
                LOG.error(e);
                throw new RuntimeException(e);
            }
        }
    }

    public CrashlyticsBridge getCrashlyticsBridge() {
        return _services.getCrashlyticsBridge();
    }

    public void disposeComponent() {
        _services.stop();
    }

    /**
     * Set by the OSGi services each time they bind a CrashlyticsBridge, whose updater this is.
     */
    void setUpdateManager(UpdateManager updateManager) {
        _updateManager = updateManager;
    }

    public void checkForPluginUpdates() {
        // Stays null until setUpdateManager is called, for example when no CrashlyticsBridge
        // service was found; the check is then skipped with a warning.
        if (_updateManager == null) {
            LOG.warn("Crashlytics plugin updating DISABLED");
            return;
        }

        _updateManager.checkForUpdates();
    }

    public String getComponentName() {
        return "com.crashlytics.tools.intellij.CrashlyticsPlugin";
    }

    public String getPluginId() {
        return _pluginId;
    }

    /**
     * Each call opens a fresh stream on the zip bundled in this plugin's jar. createOSGi reads it
     * once for the exported package list and also gives the provider to the bootstrapper.
     */
    private final BundleArchiveProvider _bundleArchiveProvider = new BundleArchiveProvider() {
        public InputStream getBundleArchive() throws IOException {
            InputStream myStream = CrashlyticsPlugin.class.getClassLoader().getResourceAsStream("bundleArchive/defaultBundles.zip");
            LOG.debug("STREAM : " + myStream);
            return myStream;
        }
    };
}
