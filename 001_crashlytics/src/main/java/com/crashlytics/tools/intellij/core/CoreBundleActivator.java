/*
 * Starts and stops the plugin core as an OSGi bundle. start binds the first IntelliJBridge
 * service, finds its own bundle, runs init and then publishes a CrashlyticsBridge service. init
 * sets the static instance, sends logging first to the IntelliJ logger and later to a log file in
 * the plugin's data folder, configures the shared web API with tool and environment details,
 * builds the IntelliJIDE and starts the background SDK-update and upload workers. stop reverses
 * this by stopping plugin support, disposing the IDE and clearing instance. Exceptions in start
 * and stop are logged as warnings, not thrown.
 */
package com.crashlytics.tools.intellij.core;

import com.crashlytics.api.GoogleAnalyticsApi;
import com.crashlytics.api.RestfulFeatureApi;
import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.tools.android.DefaultSDKFactory;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.OldSDKFactory;
import com.crashlytics.tools.android.ReleaseNotesManager;
import com.crashlytics.tools.android.ResourceProvider;
import com.crashlytics.tools.android.SDKFactory;
import com.crashlytics.tools.ide.android.AndroidPluginSupport;
import com.crashlytics.tools.intellij.api.CrashlyticsBridge;
import com.crashlytics.tools.intellij.api.IntelliJBridge;
import com.crashlytics.tools.intellij.app.CrashlyticsBridgeImpl;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.BuildNumber;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collection;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class CoreBundleActivator implements BundleActivator {

    /**
     * The plugin ID in use picks the user-agent prefix, the tool id sent to the API and the name
     * of the per-plugin data folder.
     */
    public static final String IJ_PLUGIN_ID = "com.crashlytics.tools.intellij";
    public static final String AS_PLUGIN_ID = "com.crashlytics.tools.androidstudio";
    public static final String BUNDLE_ID = "com.crashlytics.tools.intellij.core";

    private static final String AS_USER_AGENT_PREFIX = "Crashlytics Android Studio Plugin for ";
    private static final String IJ_USER_AGENT_PREFIX = "Crashlytics IntelliJ Plugin for ";

    /**
     * Keys in IntelliJ's PropertiesComponent; init writes the two updater flags only on a first
     * run, when no API URL is stored yet.
     */
    private static final String PREF_WEB_API_URL = "crashlytics.webApiUrl";
    private static final String PREF_START_PLUGIN_AUTOUPDATER = "crashlytics.startPluginUpdater";
    private static final String PREF_START_SDK_AUTOUPDATER = "crashlytics.startSdkUpdater";

    /**
     * Set by init and cleared by stop, so getInstance returns null before start and after
     * shutdown; isActive tests exactly that.
     */
    private static CoreBundleActivator instance;
    private Bundle _bundle;
    private AndroidPluginSupport _pluginSupport;

    private IntelliJIDE _ide;
    private IntelliJBridge _ijBridge;
    /**
     * True only when the IntelliJ plugin ID is not found and the Android Studio one is; see init.
     */
    private boolean _isAndroidStudio;

    public static CoreBundleActivator getInstance() {
        return instance;
    }

    public IntelliJIDE getIde() {
        return _ide;
    }

    public IntelliJBridge getIntelliJBridge() {
        return _ijBridge;
    }

    public boolean isAndroidStudio() {
        return _isAndroidStudio;
    }

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        // Exceptions from any step, a missing bridge service included, end up in the catch below
        // and are logged, so start itself does not throw them.
        try {
            //Bind the IntelliJBridge
            IntelliJBridge ijBridge = null;
            try {
                Collection<ServiceReference<IntelliJBridge>> serviceRefs =
                        bundleContext.getServiceReferences(IntelliJBridge.class, null);
                // With several bridge services only the first reference is used; with none, the
                // RuntimeException skips the rest of start.
                if (serviceRefs.size() > 0) {
                    ServiceReference<IntelliJBridge> ref = serviceRefs.iterator().next();
                    ijBridge = bundleContext.getService(ref);
                } else {
                    throw new RuntimeException("IntelliJBridge service not found while starting " + BUNDLE_ID);
                }
            } catch (InvalidSyntaxException e) {
                System.err.println("Exception binding to IntelliJBridge: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            //Fetch the bundle itself
            for (Bundle b : bundleContext.getBundles()) {
                if (b.getSymbolicName().equals(BUNDLE_ID)) {
                    _bundle = b;
                    break;
                }
            }
            //Go on to initialize
            init(ijBridge);

            //Register the CrashlyticsBridge
            CrashlyticsBridge crashBridge = new CrashlyticsBridgeImpl(ijBridge, _resourcesProvider, getIde());
            // Reached only when init returned normally, so the bridge is published only for a
            // completed startup.
            bundleContext.registerService(CrashlyticsBridge.class.getName(), crashBridge, null);
        } catch(Exception e) {
            DeveloperTools.logW("Crashlytics was unable to completely start up.", e);
        }
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        try {
            DeveloperTools.logD("Shutting down Crashlytics Plugin...");

            // These null checks cover a start that failed before init created the objects.
            if(_pluginSupport != null) {
                _pluginSupport.stopPlugin();
            }

            if(_ide != null) {
                _ide.dispose();
            }

            instance = null;

            DeveloperTools.logD("Crashlytics has finished shutting down the plugin...");
        } catch(Exception e) {
            DeveloperTools.logW("Crashlytics was unable to completely shutdown", e);
        }
    }

    public static boolean isActive(CoreBundleActivator plugin) {
        return plugin != null;
    }

    /**
     * start calls this once the bridge is bound. Order matters: logging is set up first so later
     * steps can log, the web API is configured before the IDE that receives it, and the workers
     * start last because they take the IDE.
     */
    public void init(IntelliJBridge ijBridge) {
        _ijBridge = ijBridge;

        instance = this;

        String logStdOutProp = System.getProperty("crashlyticsLogStdOut");
        // Only a crashlyticsLogStdOut system property equal to "true", ignoring case, turns on
        // console logging; a missing or other value means false.
        boolean logStdOut = logStdOutProp != null && Boolean.parseBoolean(logStdOutProp) ? true : false;

        Logger intellijLogger = _ijBridge.getIntelliJLogger();
        ClassLoader loggerClassLoader = intellijLogger.getClass().getClassLoader();

        // Loads log4j's Level through the logger's own class loader and calls setLevel by
        // reflection to raise the IntelliJ logger to DEBUG; any failure is logged and rethrown,
        // which aborts init.
        try {
            Class levelClass = loggerClassLoader.loadClass("org.apache.log4j.Level");
            Object DEBUG_LEVEL = levelClass.getField("DEBUG").get(null);

            //log4j.Level
            Method setLevel = Logger.class.getMethod("setLevel", levelClass);
            setLevel.invoke(intellijLogger, DEBUG_LEVEL);
        } catch (Exception e) {
            intellijLogger.error(e);
            throw new RuntimeException(e);
        }

        if (logStdOut) {
            // This first logger writes to IntelliJ's log; it is replaced further down once the log
            // folder exists.
            DeveloperTools.setLogger(new DeveloperTools.MultiLogger(new IntellijLogWrapper(intellijLogger), new DeveloperTools.StdOutLogger()));
        } else {
            DeveloperTools.setLogger(new DeveloperTools.MultiLogger(new IntellijLogWrapper(intellijLogger)));
        }

        DeveloperTools.logD("-------------Crashlytics appending to Intellij Logger-------------");

        //Get the proper prefs store
        PropertiesComponent props = _ijBridge.getPropertiesComponent();
        //grab the web api url, if it isn't there set it (as default it should be null unless you explicitly change it)
        String webApiUrl = props.getValue(PREF_WEB_API_URL);
        // A missing stored URL marks a first run: the default URL is saved and both auto-updaters
        // are switched on. An existing URL is kept and the flags are left untouched.
        if (webApiUrl == null) {
            webApiUrl = props.getOrInit(PREF_WEB_API_URL, "https://api.example");
            props.setValue(PREF_START_PLUGIN_AUTOUPDATER, Boolean.TRUE.toString());
            props.setValue(PREF_START_SDK_AUTOUPDATER, Boolean.TRUE.toString());
        }

        IdeaPluginDescriptor plugin;
        _isAndroidStudio = false;

        //Determines whether the plugin or the IDE is AS
        plugin = _ijBridge.getIdeaPlugin(CoreBundleActivator.IJ_PLUGIN_ID);
        if (plugin == null) {
            plugin = _ijBridge.getIdeaPlugin(CoreBundleActivator.AS_PLUGIN_ID);
            if (plugin != null) {
                _isAndroidStudio = true;
            }
        }

        ApplicationInfo appInfo = _ijBridge.getApplicationInfo();

        // For example, version name "N", major "3" and minor "2" give "N 3.2".
        String version = appInfo.getVersionName()
                + " "
                + appInfo.getMajorVersion()
                + "."
                + appInfo.getMinorVersion();

        RestfulWebApi api = new RestfulWebApi(webApiUrl);

        // Precedence: the OSGi bundle version, else the plugin descriptor's version with
        // "-SNAPSHOT" appended, else "unknown".
        String pluginVersion = "unknown";
        if (_bundle != null) {
            pluginVersion = _bundle.getVersion().toString();
            DeveloperTools.logI("Crashlytics core bundle version " + pluginVersion);
        } else if (plugin != null) {
            pluginVersion = plugin.getVersion() + "-SNAPSHOT";
            DeveloperTools.logI("Crashlytics plugin version " + pluginVersion);
        }

        String osName = System.getProperty("os.name");

        String toolId;
        if (_isAndroidStudio) {
            // The user agent is prefix + OS name + "/" + version, e.g. the Android Studio prefix
            // followed by "Linux/N 3.2".
            api.setUserAgent(AS_USER_AGENT_PREFIX + osName + "/" + version);
            toolId = CoreBundleActivator.AS_PLUGIN_ID;
        } else {
            api.setUserAgent(IJ_USER_AGENT_PREFIX + osName + "/" + version);
            toolId = CoreBundleActivator.IJ_PLUGIN_ID;
        }
        api.setToolId(toolId);
        api.setToolVersion(pluginVersion);
        api.setOperatingSystem(osName);

        api.setEnvironmentId(appInfo.getVersionName());
        BuildNumber buildNumber = appInfo.getBuild();
        // Joins baseline and build number with a dot; baseline 135 and build 1234 give "135.1234".
        api.setEnvironmentVersion(buildNumber.getBaselineVersion() + "." + buildNumber.getBuildNumber());
        // Installed globally before the IDE is built; the same api object is then passed twice to
        // IntelliJIDE and also wrapped by RestfulFeatureApi.
        DeveloperTools.setWebApi(api);

        DeveloperTools.logD("Crashlytics creating plugin support");
        _pluginSupport = new AndroidPluginSupport();

        File dataRootDirectory = DeveloperTools.CRASHLYTICS_DATA_ROOT;
        File pluginDir;
        if (_isAndroidStudio) {
            pluginDir = new File(dataRootDirectory, CoreBundleActivator.AS_PLUGIN_ID);
        } else {
            pluginDir = new File(dataRootDirectory, CoreBundleActivator.IJ_PLUGIN_ID);
        }
        File loggingDir = new File(pluginDir, "logs");
        // Created before the file logger is configured to write into it.
        loggingDir.mkdirs();
        // Replaces the IntelliJ-log logger with the file logger, wrapped so that errors are
        // recorded as warnings.
        if (logStdOut) {
            DeveloperTools.setLogger(new NoErrorMultiLogger(new DeveloperTools.L4JWrappedLogger(
                    DeveloperTools.configureCrashlyticsLogger(loggingDir)), new DeveloperTools.StdOutLogger()));
        } else {
            DeveloperTools.setLogger(new NoErrorMultiLogger(new DeveloperTools.L4JWrappedLogger(
                    DeveloperTools.configureCrashlyticsLogger(loggingDir))));
        }

        DeveloperTools.logD("-------------Crashlytics now appending to crashlytics.log-------------");

        DeveloperTools.logD("Tool Information: " + api.toString());

        SDKFactory factory;
        // Only the presence of crashlytics.force_old_sdk matters; any value, even "false", selects
        // the old SDK factory.
        if (System.getProperty("crashlytics.force_old_sdk") != null) {
            DeveloperTools.logI("Forcing old SDK");
            factory = new OldSDKFactory();
        } else {
            factory = new DefaultSDKFactory();
        }

        DeveloperTools.logD("Linking Crashlytics Plugin to Intellij API");
        // Release notes are kept per plugin, in the same pluginDir that holds the logs folder.
        ReleaseNotesManager releaseNotesManager = _isAndroidStudio ?
                new AndroidStudioReleaseNotesManager(pluginDir) :
                new IntelliJReleaseNotesManager(pluginDir);
        _ide = new IntelliJIDE(_ijBridge.getProjectManager(), pluginDir, _pluginSupport, releaseNotesManager,
                api, api, new RestfulFeatureApi(api, webApiUrl), new GoogleAnalyticsApi());

        //Check for an update
        _pluginSupport.startSDKUpdateWorker(_ide);
        DeveloperTools.logD("Crashlytics starting deobfuscator uploading");
        // Started only after _ide exists, since both workers take it; the upload worker is passed
        // 60 * 1000, which is 60000.
        _pluginSupport.startUploadingDeobfuscationFiles(_ide, 60 * 1000);
    }


    /**
     * Multi-logger that logs errors as warnings.
     */
    private class NoErrorMultiLogger extends DeveloperTools.MultiLogger {
        public NoErrorMultiLogger(DeveloperTools.Logger... loggers) {
            super(loggers);
        }

        @Override
        public void logE(String msg, Throwable t) {
            // Only logE is overridden; every other level goes through MultiLogger unchanged.
            super.logW(msg, t);
        }
    }

    /**
     * Routes DeveloperTools logging to the IntelliJ logger.
     */
    private class IntellijLogWrapper implements DeveloperTools.Logger {
        private final Logger _logger;

        IntellijLogWrapper(Logger logger) {
            _logger = logger;
        }

        /**
         * Each method locks this wrapper, so threads sharing one wrapper reach the IntelliJ logger
         * one call at a time.
         */
        @Override
        public synchronized void logD(String msg) {
            _logger.debug(msg);
        }

        @Override
        public synchronized void logI(String msg) {
            _logger.info(msg);
        }

        @Override
        public synchronized void logW(String msg, Throwable t) {
            _logger.warn(msg, t);
        }

        @Override
        public synchronized void logE(String msg, Throwable t) {
            _logger.error(msg, t);
        }

    }

    /**
     * Removes the first "resources" from the path and reads the rest from the core bundle, so
     * "resources/x.png" becomes "/x.png"; it relies on _bundle, which start sets.
     */
    private ResourceProvider _resourcesProvider = new ResourceProvider() {
        @Override
        public InputStream getResourceStream(String path) throws IOException {
            return _bundle.getResource(path.replaceFirst("resources", "")).openStream();
        }
    };
}
