/*
 * Runs the command-line tool through DeveloperTools.processArgs on a small project: a manifest and
 * a strings file written fresh for each test. One WebService serves the whole class, and the tool
 * is pointed at it through the crashlytics.webApiUrl system property. Tests check what the tool
 * leaves in the project and what the service records under request names such as mappings,
 * distributions and builds. These project files are the resource file holding the build id, the
 * assets build properties, and the mapping waiting and storage folders. Failures surface as
 * DeveloperTools.PluginException, or as a System.exit that a temporary SecurityManager turns into
 * an exception.
 */
package com.crashlytics.tools.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crashlytics.stubs.webservice.WebService;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.DefaultManifestData;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.android.project.ManifestFileProvider;
import com.crashlytics.tools.android.project.StandardAndroidProject;
import com.crashlytics.tools.android.project.XmlBuildIdReader;
import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line tool's jobs, run through DeveloperTools.processArgs on a small Android project
 * against the web service stand-in.
 */
public class DeveloperToolsTest {

  /**
   * Must match the organization's api_key in the service data and the key in the manifest
   * meta-data, so that the tool's requests find the organization.
   */
  private static final String API_KEY = "0a918f69e8dfe1adb6cd158cce426575af596f5a";
  /**
   * Matches the organization's build_secret, which distribution uploads must present.
   */
  private static final String BUILD_SECRET =
      "8f2c6b0e9d4a71c35e80f1a2b3c4d5e6f708192a3b4c5d6e7f8091a2b3c4d5e6";

  /**
   * Holds the service's data file for as long as the class-wide service runs.
   */
  @ClassRule
  public static TemporaryFolder _shared = new TemporaryFolder();

  /**
   * Gives each test its own project folder, so files generated by one test never reach another.
   */
  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private static WebService _service;

  private File _project;

  @BeforeClass
  public static void startService() throws IOException {
    // The data root (<user.home>/.crashlytics) is made below the home folder, which must exist.
    new File(System.getProperty("user.home")).mkdirs();
    // One organization and no users; the tool's requests are tied to it only through the API key.
    File data = _shared.newFile("webservice.json");
    FileUtils.writeStringToFile(data, "{\"users\":[],\"organizations\":[{\"id\":\"acme\",\"name\":\"Acme\","
        + "\"api_key\":\"" + API_KEY + "\",\"build_secret\":\"" + BUILD_SECRET + "\"}]}",
        StandardCharsets.UTF_8);
    _service = WebService.start(data, 0);
    // Cleared again in stopService, so later test classes do not send requests to a stopped
    // service.
    System.setProperty("crashlytics.webApiUrl", _service.getUrl());
  }

  @AfterClass
  public static void stopService() {
    System.clearProperty("crashlytics.webApiUrl");
    _service.stop();
  }

  @Before
  public void writeProject() throws IOException {
    _project = _tmp.newFolder("app");
    // The package, version code 7, version name 1.2 and the label resource are what the beta build
    // properties test reads back.
    write("AndroidManifest.xml",
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
        + "    package=\"com.example.app\" android:versionCode=\"7\" android:versionName=\"1.2\">\n"
        + "  <application android:name=\".App\" android:label=\"@string/app_name\">\n"
        + "    <meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\"" + API_KEY + "\"/>\n"
        + "  </application>\n"
        + "</manifest>\n");
    // Resolves the manifest's @string/app_name label to "Example".
    write("res/values/strings.xml", "<resources><string name=\"app_name\">Example</string></resources>\n");
  }

  private File write(String path, String text) throws IOException {
    File file = new File(_project, path);
    FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    return file;
  }

  private void run(String... args) {
    // Prepends the project path to the test's own options; for example,
    // run("-generateResourceFile") passes {"-projectPath", <project>, "-generateResourceFile"}.
    String[] all = new String[args.length + 2];
    all[0] = "-projectPath";
    all[1] = _project.getPath();
    System.arraycopy(args, 0, all, 2, args.length);
    DeveloperTools.processArgs(all);
  }

  private File resourceFile() {
    // The file that -generateResourceFile writes and -cleanupResourceFile deletes.
    return new File(_project, "res/values/com_crashlytics_export_strings.xml");
  }

  private UUID buildId() {
    // Only valid once the resource file exists; it reads back the build id that was written into
    // it.
    return XmlBuildIdReader.create(resourceFile()).getBuildId();
  }

  private File buildProperties() {
    return new File(_project, "assets/crashlytics-build.properties");
  }

  @Test
  public void generateResourceFileWritesFreshBuildIdAndCleanupRemovesIt() {
    run("-generateResourceFile");
    UUID first = buildId();
    assertNotNull(first);
    // Beta distribution is off: no build properties go into the assets.
    assertFalse(buildProperties().exists());

    run("-generateResourceFile");
    // Each generation writes a fresh build id, even when the project is unchanged.
    assertNotEquals(first, buildId());

    run("-cleanupResourceFile");
    assertFalse(resourceFile().exists());
  }

  @Test
  public void resourceCheckFailsUntilTheResourceFileExists() {
    try {
      // With no resource file yet, the check fails before any generation happens. Its message
      // names the request path built from the API key, the platform and the package.
      run("-resourceCheck", "-generateResourceFile");
      fail("resourceCheck passed without a resource file");
    } catch (DeveloperTools.PluginException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("/" + API_KEY + "/android/com.example.app"));
    }
    assertFalse(resourceFile().exists());

    run("-generateResourceFile");
    // Once the resource file exists, the same options pass and the build id is still readable.
    run("-resourceCheck", "-generateResourceFile");
    assertNotNull(buildId());
  }

  /**
   * The permission and the key go in on lines of their own, with the manifest's line separator
   * (LF or CRLF) and its neighbours' indent.
   */
  @Test
  public void injectableManifestGetsTheApiKeyGiven() throws IOException {
    // Has neither the INTERNET permission nor the key meta-data, so both must be added.
    String original = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example.app\">\n"
        + "    <application android:label=\"Example\">\n"
        + "        <activity android:name=\".MainActivity\"/>\n"
        + "    </application>\n"
        + "</manifest>\n";
    // Expected result: a blank line and the permission at the application element's indent, then
    // the meta-data at the activity's indent, placed just before </application>.
    String onboarded = original
        .replace("\">\n    <application", "\">\n\n    <uses-permission android:name=\"android.permission.INTERNET\"/>\n    <application")
        .replace("/>\n    </application>", "/>\n        <meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\""
            + API_KEY + "\"/>\n    </application>");
    for (String separator : new String[] {"\n", "\r\n"}) {
      // Overwrites the manifest on each pass, so the CRLF pass starts from the unmodified text and
      // not from the result of the LF pass.
      File file = write("AndroidManifest.xml", original.replace("\n", separator));

      run("-generateResourceFile", "-injectableManifest", "-apiKey", API_KEY);

      assertEquals(onboarded.replace("\n", separator), FileUtils.readFileToString(file, StandardCharsets.UTF_8));
      // Reads the result with the program's own manifest reader to confirm the inserted text is
      // understood, not merely present.
      ManifestData manifest = DefaultManifestData.createManifest(new ManifestFileProvider(file), new File(_project, "res"));
      assertEquals(API_KEY, manifest.getApiKey());
      assertTrue(manifest.usesPermission("android.permission.INTERNET"));
      assertNotNull(buildId());
    }
  }

  @Test
  public void betaDistributionWritesBuildPropertiesAndKeepsTheSecret() throws IOException {
    // Turns on beta distribution, which makes generation also write the assets build properties.
    File properties = write("crashlytics.properties", "betaDistributionEnabled=true\n");

    run("-generateResourceFile", "-properties", properties.getPath(), "-apiSecret", BUILD_SECRET);

    Properties build = PropertiesUtils.read(buildProperties());
    // The build properties carry the same build id as the resource file, so an APK can be matched
    // to its build.
    assertEquals(buildId().toString(), build.getProperty("build_id"));
    assertEquals("com.example.app", build.getProperty("package_name"));
    assertEquals("Example", build.getProperty("app_name"));
    assertEquals("7", build.getProperty("version_code"));
    assertEquals("1.2", build.getProperty("version_name"));
    // The secret given on the command line is kept in the project's properties file.
    Properties kept = PropertiesUtils.read(properties);
    assertEquals(BUILD_SECRET, kept.getProperty("apiSecret"));
    assertEquals("true", kept.getProperty("betaDistributionEnabled"));

    // Cleanup needs the same properties file to know that beta output exists, and then removes it
    // along with the resource file.
    run("-cleanupResourceFile", "-properties", properties.getPath());
    assertFalse(buildProperties().exists());
    assertFalse(resourceFile().exists());
  }

  @Test
  public void storedMappingIsUploadedOnceAndMarkedUploaded() throws IOException {
    run("-generateResourceFile");
    File mapping = write("proguard_logs/mapping.txt", "com.example.app.App -> a:\n");
    File dataDir = StandardAndroidProject.getDataDirectory(_project);
    // Mappings stored for later wait here under the build id's name; after upload they move to the
    // storage directory checked below.
    File waiting = new File(dataDir, AndroidProject.DEOBS_SUBDIR + "/" + buildId() + ".txt");
    // The service is shared by the whole class, so counts are compared with the number recorded
    // before this test.
    int before = _service.received("mappings").size();

    // Storing only queues the mapping in the waiting folder; no request is sent.
    run("-obfuscating", "-storeDeobs", mapping.getPath(), "-obfuscator", "proguard", "-obVer", "4.7");
    assertTrue(waiting.exists());
    assertEquals(before, _service.received("mappings").size());

    run("-uploadDeobs");
    List<JSONObject> mappings = _service.received("mappings");
    assertEquals(before + 1, mappings.size());
    JSONObject sent = mappings.get(before);
    assertEquals(buildId().toString(), sent.get("build_id"));
    assertEquals("proguard", sent.get("obfuscator"));
    assertEquals("4.7", sent.get("obfuscator_version"));
    assertArrayEquals(Files.readAllBytes(mapping.toPath()), (byte[]) sent.get("file"));
    // A successful upload moves the file from the waiting folder to storage, which is why a second
    // upload has nothing to send.
    assertFalse(waiting.exists());
    assertTrue(new File(dataDir, AndroidProject.DEOBS_STORAGE_DIR + "/" + buildId() + ".txt").exists());

    // Nothing is left to send.
    run("-uploadDeobs");
    assertEquals(before + 1, _service.received("mappings").size());

    // Stored again for the same build: the newer copy is sent once and replaces the one sent.
    write("proguard_logs/mapping.txt", "com.example.app.App -> b:\n");
    run("-obfuscating", "-storeDeobs", mapping.getPath(), "-obfuscator", "proguard", "-obVer", "4.7");
    // The newer copy for the same build id is sent here and the count rises by one; the plain
    // upload after it finds nothing waiting.
    run("-requireUploadSuccess", "-uploadDeobs");
    run("-uploadDeobs");
    assertEquals(before + 2, _service.received("mappings").size());
    assertFalse(waiting.exists());
  }

  @Test
  public void distributionUploadReachesTheService() throws IOException {
    File apk = _tmp.newFile("app-release.apk");
    // Builds a minimal APK (a zip) holding the build properties that generation writes when beta
    // is on.
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
    zip.putNextEntry(new ZipEntry("assets/crashlytics-build.properties"));
    zip.write(("app_name=Example\npackage_name=com.example.app\nbuild_id=5b6e0d1c-1111-4222-8333-944455556666\n"
        + "version_code=7\nversion_name=1.2\n").getBytes(StandardCharsets.UTF_8));
    zip.close();
    int before = _service.received("distributions").size();

    run("-uploadDist", apk.getPath(), "-apiSecret", BUILD_SECRET);

    List<JSONObject> distributions = _service.received("distributions");
    assertEquals(before + 1, distributions.size());
    assertEquals("com.example.app", distributions.get(before).get("package"));
    // The release's instance identifier is taken from build_id in the APK's build properties.
    assertEquals("5b6e0d1c-1111-4222-8333-944455556666",
        distributions.get(before).get("app[instance_identifier]"));

    // An APK built without beta distribution names no release: the upload halts the build.
    File plainApk = _tmp.newFile("plain.apk");
    // Builds a zip with no build properties entry at all.
    zip = new ZipOutputStream(new FileOutputStream(plainApk));
    zip.putNextEntry(new ZipEntry("classes.dex"));
    zip.close();
    try {
      run("-uploadDist", plainApk.getPath(), "-apiSecret", BUILD_SECRET);
      fail("an APK without build properties was uploaded");
    } catch (DeveloperTools.PluginException expected) {
    }
    // The refused APK produced no request.
    assertEquals(before + 1, _service.received("distributions").size());
  }

  @Test
  public void buildEventReachesTheService() throws InterruptedException {
    int before = _service.received("builds").size();

    run("-generateResourceFile", "-buildEvent");

    // The event is sent on a thread of its own.
    for (int i = 0; i < 100 && _service.received("builds").size() == before; i++) {
      Thread.sleep(50);
    }
    List<JSONObject> builds = _service.received("builds");
    assertEquals(before + 1, builds.size());
    assertEquals("com.example.app", builds.get(before).get("package"));
    // The event carries the organization id "acme", which the service finds from the API key.
    assertEquals("acme", builds.get(before).get("organization"));
  }

  /**
   * A SecurityException subclass, so that checkExit can throw it and it travels out of processArgs
   * with the requested exit status.
   */
  private static class ExitException extends SecurityException {
    final int status;

    ExitException(int status) {
      this.status = status;
    }
  }

  @Test
  @SuppressWarnings("removal")
  public void missingManifestExitsWithAnError() throws IOException {
    FileUtils.forceDelete(new File(_project, "AndroidManifest.xml"));
    // Kept so the finally block can put it back; otherwise the custom manager would keep blocking
    // System.exit in later tests.
    SecurityManager previous = System.getSecurityManager();
    System.setSecurityManager(new SecurityManager() {
      // Allows every permission, including setting the security manager again in finally; only
      // exit is intercepted.
      @Override
      public void checkPermission(Permission perm) {
      }

      @Override
      public void checkExit(int status) {
        throw new ExitException(status);
      }
    });
    try {
      run("-generateResourceFile");
      fail("a project without a manifest was processed");
    } catch (ExitException e) {
      // The tool exits with status -1 when the project has no manifest.
      assertEquals(-1, e.status);
    } finally {
      System.setSecurityManager(previous);
    }
    // The tool stopped before writing anything.
    assertFalse(resourceFile().exists());
  }
}
