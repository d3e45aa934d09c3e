/*
 * Loads, unloads and replaces the component bundles of an OSGi framework. loadComponents takes the
 * newest versioned zip that findComponentZip finds in the working folder, or else the provider's
 * default archive. installBundles installs each jar of it into _bundles, and then the bundles
 * whose symbolic name is in the start set are started. unloadComponents uninstalls everything in
 * _bundles and empties it; updateComponents copies an update zip into the working folder, then
 * unloads and loads again. Load and unload are synchronized on the instance, so they never overlap
 * on _bundles.
 */
package com.crashlytics.tools.bootstrap.osgi;

import com.crashlytics.tools.bootstrap.BootstrapException;
import com.crashlytics.tools.bootstrap.Bootstrapper;
import com.crashlytics.tools.bootstrap.FileUpdate;
import com.crashlytics.tools.bootstrap.Update;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Version;

/**
 * Installs the component bundles into an OSGi framework and starts those named. The bundle jars
 * come from the default archive, or from a component zip in the working folder (a zip of the
 * same layout, named &lt;bundleId&gt;_&lt;version&gt;.zip, put there by a components update);
 * the newest zip wins.
 */
public abstract class OsgiBootstrapper implements Bootstrapper {
    private static final String ZIP_EXTENSION = ".zip";
    private static final String JAR_EXTENSION = ".jar";
    private static final Logger LOG = Logger.getLogger(OsgiBootstrapper.class.getName());

    /**
     * Indexed by the bit of the BundleEvent type.
     */
    private static final String[] BUNDLE_EVENTS = {"installed", "started", "stopped", "updated", "uninstalled",
            "resolved", "unresolved", "starting", "stopping", "lazily activated"};

    private final BundleContext _context;
    private final File _workingDir;
    private final BundleArchiveProvider _archiveProvider;
    private final Set<String> _bundlesToStart;
    /**
     * Bundles installed by loads since the last unload, in install order; only unloadComponents
     * empties it.
     */
    private final List<Bundle> _bundles = new LinkedList<Bundle>();

    public OsgiBootstrapper(BundleContext context, File workingDir, BundleArchiveProvider archiveProvider, Set<String> bundlesToStart) {
        _context = context;
        // A plugin installed as one jar gives that jar: its component zips go beside it.
        _workingDir = workingDir.isFile() ? workingDir.getParentFile() : workingDir;
        _archiveProvider = archiveProvider;
        _bundlesToStart = bundlesToStart;

        Bundle framework = context.getBundle();
        LOG.info("OSGi framework " + framework.getSymbolicName() + " " + framework.getVersion() + " is " + ((framework.getState() == Bundle.ACTIVE) ? "started" : "not started"));
        context.addBundleListener(new BundleListener() {
            @Override
            public void bundleChanged(BundleEvent event) {
                // Each event type is a single bit, so its count of trailing zeros indexes the
                // names: STARTED is 2, bit 1, giving "started".
                LOG.info("Bundle " + event.getBundle().getSymbolicName() + " " + event.getBundle().getVersion() + " "
                        + BUNDLE_EVENTS[Integer.numberOfTrailingZeros(event.getType())]);
            }
        });
    }

    @Override
    public synchronized void loadComponents() throws BootstrapException {
        File componentZip = findComponentZip();
        try {
            // The stream is closed by installBundles when it closes the ZipInputStream over it.
            InputStream archive = (componentZip != null) ? new FileInputStream(componentZip) : _archiveProvider.getBundleArchive();
            // The source prefixes each bundle's location, e.g.
            // "com.example.core_2.4.0.zip/core.jar"; OSGi returns the already installed bundle for
            // a location it knows, so a new zip name gives new locations.
            installBundles((componentZip != null) ? componentZip.getName() : "bundleArchive", archive);

            // Bundles start only once every jar is installed, so a bundle can resolve against any
            // other bundle of the archive, whatever their order in the zip. After a failure, the
            // bundles installed so far stay in _bundles for the next unload.
            for (Bundle bundle : _bundles) {
                if (_bundlesToStart.contains(bundle.getSymbolicName())) {
                    bundle.start();
                }
            }
        } catch (IOException e) {
            throw new BootstrapException("Could not read the component bundles", e);
        } catch (BundleException e) {
            throw new BootstrapException("Could not start the component bundles", e);
        }
    }

    /**
     * Felix closes the stream it installs from, so each jar is read out of the archive first.
     */
    private void installBundles(String source, InputStream archive) throws IOException, BundleException {
        ZipInputStream zip = new ZipInputStream(archive);
        try {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().endsWith(JAR_EXTENSION)) {
                    // readAllBytes stops at the end of the current entry, so each install gets
                    // exactly one jar; entries not ending in .jar are skipped.
                    _bundles.add(_context.installBundle(source + "/" + entry.getName(), new ByteArrayInputStream(zip.readAllBytes())));
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Returns null when the working folder holds no component zip.
     */
    private File findComponentZip() {
        File newest = null;
        // Only versions strictly above the empty version 0.0.0 count, so a zip named with 0.0.0 is
        // never chosen, and of equal versions the first one listed wins.
        Version newestVersion = Version.emptyVersion;
        File[] files = _workingDir.listFiles();
        // listFiles gives null for a missing or unreadable folder, which is read as empty.
        for (File file : (files != null) ? files : new File[0]) {
            String name = file.getName();
            // The underscore must follow at least one character; names whose version will not
            // parse, such as "notes_draft.zip", are skipped.
            if (name.endsWith(ZIP_EXTENSION) && name.indexOf('_') > 0) {
                Version version;
                try {
                    version = BundleFile.getVersionFromFilename(name);
                } catch (IllegalArgumentException e) {
                    continue;
                }
                if (version.compareTo(newestVersion) > 0) {
                    newest = file;
                    newestVersion = version;
                }
            }
        }
        return newest;
    }

    /**
     * Uninstalling stops each bundle first.
     */
    @Override
    public synchronized void unloadComponents() throws BootstrapException {
        try {
            BundleException failure = null;
            // Every bundle is tried even after a failure; the first failure is rethrown after all
            // were tried, and the finally empties the list either way, so a bundle that failed to
            // uninstall is no longer tracked.
            for (Bundle bundle : _bundles) {
                try {
                    bundle.uninstall();
                } catch (BundleException e) {
                    if (failure == null) {
                        failure = e;
                    }
                }
            }
            if (failure != null) {
                throw failure;
            }
        } catch (BundleException e) {
            throw new BootstrapException("Could not unload the component bundles", e);
        } finally {
            _bundles.clear();
        }
    }

    /**
     * The update's zip is copied into the working folder, where the next load finds it.
     */
    @Override
    public void updateComponents(Update update) throws BootstrapException {
        // Only a FileUpdate is accepted; any other Update type fails here with ClassCastException
        // before anything is copied.
        File updateFile = ((FileUpdate) update).getUpdateFile();
        try {
            // The copy keeps the update's file name. findComponentZip picks it only if that name
            // reads as <bundleId>_<version>.zip and its version is above every other zip's in the
            // folder.
            Files.copy(updateFile.toPath(), new File(_workingDir, updateFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new BootstrapException("Could not keep the components update " + updateFile, e);
        }
        // Unload comes first because load adds to _bundles rather than replacing it.
        unloadComponents();
        loadComponents();
    }
}
