/*
 * Runs OSGiPluginServices on bundle archives built in temporary folders. Each archive holds a core
 * bundle jar built from a manifest and the compiled StartRecorder class, so a successful start
 * shows up as a system property holding the bundle's version. The exportedPackages.txt entry is
 * left out for the failure case. setUp points user.home at a temporary folder and plants a
 * CrashlyticsPlugin with its id by reflection; tearDown restores user.home and clears the recorded
 * version.
 */
package com.crashlytics.tools.intellij;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crashlytics.tools.bootstrap.FileUpdate;
import com.crashlytics.tools.bootstrap.Update;
import com.crashlytics.tools.bootstrap.UpdateFinder;
import com.crashlytics.tools.bootstrap.UpdateManager;
import com.crashlytics.tools.bootstrap.osgi.BundleArchiveProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The host's OSGi start on archives built here: a core bundle that starts only if the archive's
 * exported packages reach Felix, since it imports one of them.
 */
public class OSGiPluginServicesTest {
    /**
     * The system property by which the activator in the bundle reports the version it started; its
     * stop clears it.
     */
    private static final String STARTED = "crashlytics.test.startedCoreVersion";

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private String _userHome;

    @Before
    public void setUp() throws Exception {
        // Felix keeps its cache under the user's home, in a folder named by the plugin id, which
        // initComponent takes from plugin.xml before it creates the services.
        _userHome = System.getProperty("user.home");
        // Set before the plugin is created, so the Felix cache lands in this test's own folder and
        // every test starts with an empty cache.
        System.setProperty("user.home", _folder.newFolder("home").getPath());
        CrashlyticsPlugin plugin = new CrashlyticsPlugin();
        set(null, "_plugin", plugin);
        set(plugin, "_pluginId", CrashlyticsPlugin.IJ_PLUGIN_ID);
    }

    @After
    public void tearDown() {
        System.setProperty("user.home", _userHome);
        System.clearProperty(STARTED);
    }

    @Test
    public void startsTheCoreBundleOfTheArchive() throws Exception {
        OSGiPluginServices services = OSGiPluginServices.createOSGi(_folder.newFolder("plugin"), "1.0.0", "Fabric",
                provider(zip(_folder.newFolder("jar"), "defaultBundles.zip", true, "2.3.4")));
        try {
            services.loadComponents();

            assertEquals("2.3.4", System.getProperty(STARTED));
            assertEquals("2.3.4", services.getComponentVersion());
        } finally {
            // Stopping in the finally shuts the framework down even when an assertion fails.
            services.stop();
        }
    }

    @Test
    public void componentsUpdateReplacesTheCoreBundle() throws Exception {
        File pluginDir = _folder.newFolder("plugin");
        OSGiPluginServices services = OSGiPluginServices.createOSGi(pluginDir, "1.0.0", "Fabric",
                provider(zip(_folder.newFolder("jar"), "defaultBundles.zip", true, "2.3.4")));
        try {
            services.loadComponents();
            // Named <bundleId>_<version>.zip so the bootstrapper reads 2.4.0 from the name. It has
            // no exportedPackages.txt, which the update path does not need, since installBundles
            // reads only the jar entries.
            File download = zip(_folder.newFolder("download"), "com.crashlytics.tools.intellij.core_2.4.0.zip", false, "2.4.0");

            // The finder offers only this components update; the assertions that follow show the
            // core running at 2.4.0 and the zip kept in the plugin folder.
            new UpdateManager(services, finder(new FileUpdate(download, "2.4.0"))).checkForUpdates();

            assertEquals("2.4.0", System.getProperty(STARTED));
            assertEquals("2.4.0", services.getComponentVersion());
            assertTrue(new File(pluginDir, download.getName()).isFile());
        } finally {
            services.stop();
        }
    }

    @Test
    public void archiveWithoutExportedPackagesFails() throws Exception {
        try {
            OSGiPluginServices.createOSGi(_folder.newFolder("plugin"), "1.0.0", "Fabric",
                    provider(zip(_folder.newFolder("jar"), "defaultBundles.zip", false, "2.3.4")));
            fail();
        } catch (IOException e) {
            // createOSGi itself reads the package list from the default archive, so the missing
            // entry fails before any load, with this IOException.
            assertEquals("Could not find entry for exportedPackages.txt in archive", e.getMessage());
        }
    }

    /**
     * The core bundle's activator, copied into the bundle: it tells the test which version started.
     */
    public static class StartRecorder implements BundleActivator {
        /**
         * STARTED is a compile-time constant built into this class, so the recorder runs in the
         * bundle without the outer test class; context.getBundle() is the recorder's own bundle,
         * so the property gets its Bundle-Version.
         */
        public void start(BundleContext context) {
            System.setProperty(STARTED, context.getBundle().getVersion().toString());
        }

        public void stop(BundleContext context) {
            System.clearProperty(STARTED);
        }
    }

    private static File zip(File dir, String name, boolean withExportedPackages, String coreVersion) throws IOException {
        File file = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            if (withExportedPackages) {
                zip.putNextEntry(new ZipEntry("exportedPackages.txt"));
                // Two package names with an empty line between them, which createOSGi is expected
                // to accept; the core bundle imports the first.
                zip.write("com.crashlytics.tools.intellij.api\n\ncom.crashlytics.tools.bootstrap\n".getBytes(StandardCharsets.UTF_8));
            }
            // Only the .jar ending matters to installBundles; the entry name becomes part of the
            // bundle's location.
            zip.putNextEntry(new ZipEntry("core_" + coreVersion + ".jar"));
            zip.write(coreBundle(coreVersion));
        }
        return file;
    }

    private static byte[] coreBundle(String version) throws IOException {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // Bundle-ManifestVersion 2 marks an OSGi R4 manifest, so Bundle-SymbolicName and
        // Import-Package apply; Bundle-Activator names the recorder whose class is copied in
        // below.
        attributes.putValue("Bundle-ManifestVersion", "2");
        attributes.putValue("Bundle-SymbolicName", "com.crashlytics.tools.intellij.core");
        attributes.putValue("Bundle-Version", version);
        attributes.putValue("Bundle-Activator", StartRecorder.class.getName());
        attributes.putValue("Import-Package", "org.osgi.framework, com.crashlytics.tools.intellij.api");

        // The class bytes are read from the test class path and stored at the class's package
        // path, so the bundle loads the recorder from its own jar.
        String classFile = StartRecorder.class.getName().replace('.', '/') + ".class";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest);
             InputStream in = StartRecorder.class.getClassLoader().getResourceAsStream(classFile)) {
            jar.putNextEntry(new JarEntry(classFile));
            jar.write(in.readAllBytes());
        }
        return bytes.toByteArray();
    }

    private static BundleArchiveProvider provider(final File archive) {
        // Each call opens a new stream on the file, so the archive can be read more than once.
        return () -> new FileInputStream(archive);
    }

    private static UpdateFinder finder(final Update componentsUpdate) {
        return new UpdateFinder() {
            // No bootstrapper update, so only the components path runs.
            public Update findBootstrapperUpdate() {
                return null;
            }

            public Update findComponentsUpdate() {
                return componentsUpdate;
            }
        };
    }

    /**
     * With a null plugin the static field is set, as for _plugin; otherwise the field of that
     * plugin is set.
     */
    private static void set(CrashlyticsPlugin plugin, String field, Object value) throws ReflectiveOperationException {
        Field f = CrashlyticsPlugin.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(plugin, value);
    }
}
