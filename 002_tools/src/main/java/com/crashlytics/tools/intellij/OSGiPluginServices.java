/*
 * Embeds a Felix OSGi framework that hosts the plugin's bundles inside the IDE. createOSGi
 * configures the framework: extra system packages come from exportedPackages.txt in the bundle
 * archive, and the cache lives in a per-plugin folder under the user's data directory. It then
 * starts Felix and registers the IntelliJ bridge as a service before the OsgiBootstrapper
 * superclass takes over bundle loading. After the superclass loads components, loadComponents
 * binds the first CrashlyticsBridge service, wires it to project events and hands its update
 * manager to CrashlyticsPlugin. Unload requests, the restart prompt and self-update of the plugin
 * are routed through that bridge and IntelliJ APIs. CrashlyticsPlugin's instance and plugin id
 * must already be set when createOSGi runs.
 */
package com.crashlytics.tools.intellij;

import com.crashlytics.tools.bootstrap.BootstrapException;
import com.crashlytics.tools.bootstrap.FileUpdate;
import com.crashlytics.tools.bootstrap.Update;
import com.crashlytics.tools.bootstrap.UpdateFinder;
import com.crashlytics.tools.bootstrap.UpdateManager;
import com.crashlytics.tools.bootstrap.osgi.BundleArchiveProvider;
import com.crashlytics.tools.bootstrap.osgi.OsgiBootstrapper;
import com.crashlytics.tools.intellij.api.CrashlyticsBridge;
import com.crashlytics.tools.intellij.api.IntelliJBridge;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ex.ApplicationManagerEx;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.updateSettings.impl.PluginDownloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class OSGiPluginServices extends OsgiBootstrapper implements PluginServices {

    /**
     * 45 * 1000 = 45,000 ms before the first update check, then 60 * 60 * 1000 = 3,600,000 ms (one
     * hour) between checks.
     */
    private static final long PLUGIN_UPDATER_STARTUP_DELAY_MS = 45 * 1000;
    private static final long PLUGIN_UPDATER_INTERVAL_MS = 60 * 60 * 1000;
    private static final String EXPORTED_PACKAGES_FILENAME = "exportedPackages.txt";

    /**
     * Symbolic name of the only bundle the bootstrapper is asked to start; its version is what
     * getComponentVersion reports.
     */
    private static final String VERSION_BUNDLE_ID = "com.crashlytics.tools.intellij.core";

    private static final Set<String> BUNDLES_TO_START = Collections.singleton(VERSION_BUNDLE_ID);

    private static final String FELIX_CACHE_DIR_NAME = "felix-cache";

    private final Felix _felix;

    private final String _pluginVersion;
    private final String _pluginName;

    /**
     * Null until loadComponents finds a CrashlyticsBridge service, and reset to null after
     * unloading.
     */
    private CrashlyticsBridge _crashBridge;

    public static OSGiPluginServices createOSGi(File workingDir, String pluginVersion, String pluginName, BundleArchiveProvider archiveProvider) throws BundleException, IOException {
        Map<String, Object> config = new HashMap<String, Object>();

        // The host activator is attached to the system bundle; its start and stop do nothing.
        HostActivator activator = new HostActivator();
        List<BundleActivator> list = new LinkedList<BundleActivator>();
        list.add(activator);

        config.put("felix.systembundle.activators", list);

        String[] exportedPackages = getExportedPackages(archiveProvider.getBundleArchive());

        // Joins the package names with ", ", so ["a.b", "c.d"] becomes "a.b, c.d". An empty list
        // leaves the extra-packages property unset.
        if (exportedPackages.length > 0) {
            StringBuffer packages = new StringBuffer(exportedPackages[0]);
            for (int i=1; i<exportedPackages.length; i++) {
                packages.append(", " + exportedPackages[i]);
            }
            config.put("org.osgi.framework.system.packages.extra", packages.toString());
        }

        // The framework cache is wiped the first time the framework initializes in this process,
        // so bundles from a previous run are not reused.
        config.put("org.osgi.framework.storage.clean", "onFirstInit");

        // For example "com.crashlytics.tools.intellij/felix-cache", so the IntelliJ and Android
        // Studio plugins keep separate caches.
        String appSpecificDir = CrashlyticsPlugin.getInstance().getPluginId()  + "/" + FELIX_CACHE_DIR_NAME;

        File felixFrameworkStorageFolder = new File(getAppDataFolder(), appSpecificDir);

        // need intermediate folders
        felixFrameworkStorageFolder.mkdirs();

        config.put("org.osgi.framework.storage", felixFrameworkStorageFolder.getAbsolutePath());

        Felix felix = new Felix(config);
        felix.start();

        // The IntelliJ bridge is registered on the system bundle's context after start, so bundles
        // installed later can look it up.
        felix.getBundleContext().registerService(IntelliJBridge.class, PluginServices.INTELLIJ_BRIDGE, null);

        return new OSGiPluginServices(felix, workingDir, archiveProvider, pluginVersion, pluginName);
    }

    private OSGiPluginServices(Felix felix, File workingDir, BundleArchiveProvider archiveProvider, String pluginVersion, String pluginName) throws IOException {
        super(felix.getBundleContext(), workingDir, archiveProvider, BUNDLES_TO_START);

        _pluginName = pluginName;
        _pluginVersion = pluginVersion;
        _felix = felix;
    }

    /**
     * Builds an UpdateManager with this object as host and starts it with the same startup delay
     * and interval used for the bridge's updater.
     */
    private UpdateManager createUpdateManager(UpdateFinder updateFinder) {
        UpdateManager manager = new UpdateManager(this, updateFinder);
        manager.startUpdater(PLUGIN_UPDATER_STARTUP_DELAY_MS, PLUGIN_UPDATER_INTERVAL_MS);

        return manager;
    }

    private static File getAppDataFolder() {
        // An os.name such as "Mac OS X" maps to ~/Library/Caches/com.crashlytics; every other
        // system uses ~/.crashlytics.
        String os = System.getProperty("os.name").toUpperCase();

        String dataFile = os.contains("MAC") ? "Library/Caches/com.crashlytics" : ".crashlytics";

        return new File(System.getProperty("user.home"), dataFile);
    }

    public void restartHostEnvironment() {
        // The dialog runs later on the IDE's UI thread, because this may be called from the
        // updater's thread. "Restart" (index 1) is the default. Index 0 exits, index 1 restarts,
        // and any other result, such as Cancel, does nothing.
        ApplicationManager.getApplication().invokeLater(new Runnable() {
            public void run() {
                int choice = Messages.showDialog(_pluginName + " has been updated, please restart your IDE.", _pluginName,
                        new String[] {"Shutdown", "Restart", "Cancel"}, 1, Messages.getQuestionIcon());
                if (choice == 0) {
                    ApplicationManagerEx.getApplicationEx().exit(true);
                } else if (choice == 1) {
                    ApplicationManagerEx.getApplicationEx().restart();
                }
            }
        });
    }

    @Override
    public synchronized void loadComponents() throws BootstrapException {
        // The superclass loads and starts the bundles first; only then can the bridge service be
        // registered and found.
        super.loadComponents();

        try {
            Collection<ServiceReference<CrashlyticsBridge>> serviceRefs = _felix.getBundleContext().getServiceReferences(CrashlyticsBridge.class, null);

            // With several bridge services, the first in the collection is used. With none, no
            // update manager is set.
            if (serviceRefs.size() > 0) {
                ServiceReference<CrashlyticsBridge> ref = serviceRefs.iterator().next();
                _crashBridge  = _felix.getBundleContext().getService(ref);

                // The bridge follows the open projects from now on, and runs the update checks.
                ProjectManager projectManager = ProjectManager.getInstance();
                projectManager.addProjectManagerListener(_crashBridge);
                _crashBridge.initializeForProjects(projectManager.getOpenProjects());
                // Passes the plugin version and the core bundle's version, which is null if that
                // bundle is not installed.
                CrashlyticsPlugin.getInstance().setUpdateManager(_crashBridge.initializeUpdater(this, _pluginVersion, getComponentVersion(),
                        PLUGIN_UPDATER_STARTUP_DELAY_MS, PLUGIN_UPDATER_INTERVAL_MS));
            }
        } catch (InvalidSyntaxException e) {
            CrashlyticsPlugin.LOG.error("Exception binding to CrashlyticsBridge", e);
        }
    }

    @Override
    public synchronized void unloadComponents() throws BootstrapException {
        // The listener is detached and the bridge disposed before the superclass unloads the
        // bundles that provide it.
        if (_crashBridge != null) {
            ProjectManager.getInstance().removeProjectManagerListener(_crashBridge);
            _crashBridge.dispose();
        }
        super.unloadComponents();
        _crashBridge = null;
    }

    @Override
    public boolean requestUnload() {
        // With no bridge bound there is nothing to object, so unloading is allowed.
        return (_crashBridge == null) ? true : _crashBridge.requestUnload();
    }

    @Override
    public void cancelUnloadRequest() {
        if (_crashBridge != null) {
            _crashBridge.cancelUnloadRequest();
        }
    }

    @Override
    public void updateBootstrapper(Update update) throws BootstrapException {
        // Only FileUpdate is accepted; any other Update type fails the cast with a
        // ClassCastException. The local file's URI is handed to IntelliJ's plugin downloader.
        FileUpdate pluginUpdate = (FileUpdate) update;
        String url = pluginUpdate.getUpdateFile().toURI().toString();
        try {
            PluginDownloader downloader = new PluginDownloader(CrashlyticsPlugin.getInstance().getPluginId(), url, update.getUpdateVersion());
            // A false result from prepareToInstall becomes a BootstrapException; IOExceptions are
            // wrapped the same way.
            if (!downloader.prepareToInstall())
                throw new BootstrapException("Bootstrapper failed to prepare install from " + url);

            downloader.install();
        } catch (IOException e) {
            throw new BootstrapException("Exception while attempting to update plugin", e);
        }
    }

    /**
     * Linear scan of installed bundles; returns null when none has VERSION_BUNDLE_ID as its
     * symbolic name.
     */
    public String getComponentVersion() {
        String version = null;

        for (Bundle b : _felix.getBundleContext().getBundles()) {
            if (b.getSymbolicName().equals(VERSION_BUNDLE_ID)) {
                version = b.getVersion().toString();
                break;
            }
        }

        return version;
    }

    @Override
    public synchronized CrashlyticsBridge getCrashlyticsBridge() {
        return _crashBridge;
    }

    @Override
    public void stop() {
        try {
            // Failures while stopping are logged, not rethrown, so component disposal continues.
            _felix.stop();
        } catch (BundleException e) {
            CrashlyticsPlugin.LOG.error("Exception stopping OSGi", e);
        }
    }

    private static class HostActivator implements BundleActivator {
        public void start(BundleContext bundleContext) throws Exception {
        }

        public void stop(BundleContext bundleContext) throws Exception {
        }
    }

    /**
     * Walks the zip entries until one is named exportedPackages.txt, then reads the rest of that
     * entry line by line. Lines are trimmed and blank ones dropped, so "  org.foo \n\n org.bar"
     * gives ["org.foo", "org.bar"]. If the entry is missing, the stream is closed and an
     * IOException is thrown, which makes createOSGi fail. Closing the reader also closes the
     * archive stream.
     */
    private static String[] getExportedPackages(InputStream archive) throws IOException {
        ZipInputStream zipstream = new ZipInputStream(archive);

        ZipEntry entry = null;
        boolean found = false;

        do {
            entry = zipstream.getNextEntry();

            if (entry != null && EXPORTED_PACKAGES_FILENAME.equals(entry.getName())) {
                found = true;
                break;
            }
        } while (found || (entry != null));

        if (!found) {
            zipstream.close();
            throw new IOException("Could not find entry for " + EXPORTED_PACKAGES_FILENAME + " in archive");
        }

        List<String> packages = new LinkedList<String>();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(zipstream));
            String line = br.readLine();
            while (line != null) {
                line = line.trim();
                if (line.length() > 0)
                    packages.add(line);

                line = br.readLine();
            }
        } finally {
            if (br != null)
                br.close();
        }

        CrashlyticsPlugin.LOG.debug("Crashlytics is exporting " + packages.size() + " for its plugin.");

        return packages.toArray(new String[packages.size()]);
    }
}
