/*
 * Runs the IDE binding end to end on one shared, opened project. Class setup writes three modules
 * to disk, starts the web service on a JSON data file and points the plugin's API URL at it. It
 * then starts the core activator, opens the project and waits for the plugin's compile tasks.
 * Tests run those tasks on hand-built compile contexts, or build onboarders for the app module and
 * apply their edits, so they change the files that other checks then read. All tests share the
 * static service, binding and project.
 */
package com.crashlytics.tools.intellij.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.crashlytics.api.KitAccount;
import com.crashlytics.api.Organization;
import com.crashlytics.stubs.webservice.WebService;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.Onboarder;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.onboard.WorkspaceChange;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.android.project.XmlBuildIdReader;
import com.crashlytics.tools.intellij.PluginServices;
import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.Progress;
import com.google.common.base.Optional;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.CompileTask;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Key;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The IDE binding as the core's activator creates it, in the IDE stand-in, on a project folder
 * with a Gradle module ("app"), a module the IDE builds itself ("legacy") and a module without
 * Android ("lib"), against the web service stand-in.
 */
public class IntelliJIDETest {
  /**
   * Given to the organization in the service data and written into the legacy manifest. The first
   * test reads it back from that manifest, and onboarding must put it into the app manifest.
   */
  private static final String API_KEY = "0123456789abcdef0123456789abcdef01234567";
  /**
   * Content of the legacy module's mapping file; the release test compares the uploaded file bytes
   * with its UTF-8 encoding.
   */
  private static final String MAPPING = "com.example.legacy.Main -> a:\n";

  /**
   * A class rule, so one folder serves all tests; the IDE properties file, the service data and
   * the project all live under it.
   */
  @ClassRule
  public static TemporaryFolder _tmp = new TemporaryFolder();

  /**
   * Started in start() and stopped in stop(); tests count what it received to check uploads.
   */
  private static WebService _service;
  /**
   * Its init creates the IDE binding, and stop() shuts it down after all tests.
   */
  private static CoreBundleActivator _activator;
  private static IntelliJIDE _ide;
  /**
   * Loaded and opened once; compile tasks are looked up through its compiler manager.
   */
  private static Project _project;
  /**
   * Root of the on-disk project; the path helpers resolve relative paths against it.
   */
  private static File _root;

  @BeforeClass
  public static void start() throws Exception {
    // The plugin's data root (<user.home>/.crashlytics) is made below the home folder.
    new File(System.getProperty("user.home")).mkdirs();
    // Set before PropertiesComponent is first used in this method, so the API URL stored below
    // goes to this file.
    System.setProperty(PropertiesComponent.FILE_PROPERTY, new File(_tmp.getRoot(), "ide.properties").getPath());
    // Holds one organization keyed by API_KEY and two kits; crashlytics' latest release 2.6.8 is
    // the version onboarding must write into build.gradle.
    File data = _tmp.newFile("webservice.json");
    write(data, "{\"users\":[],\"organizations\":[{\"id\":\"acme\",\"name\":\"Acme\",\"api_key\":\"" + API_KEY
        + "\",\"build_secret\":\"secret\"}],\"kits\":[{\"identifier\":\"com.crashlytics.sdk.android.crashlytics\","
        + "\"latest_release_identifier\":\"2.6.8\",\"name\":\"Crashlytics\",\"description\":\"Crash reporting\"},"
        + "{\"identifier\":\"com.twitter.sdk.android.twitter\",\"latest_release_identifier\":\"1.13.0\","
        + "\"name\":\"Twitter\",\"description\":\"Log in with Twitter\"}]}");
    _service = WebService.start(data, 0);
    // Points the plugin at this service's address.
    PropertiesComponent.getInstance().setValue("crashlytics.webApiUrl", _service.getUrl());

    _root = _tmp.newFolder("project");
    // Files are written before the activator starts and the project loads, so the loaded project
    // sees all three modules.
    writeProject();
    _activator = new CoreBundleActivator();
    _activator.init(PluginServices.INTELLIJ_BRIDGE);
    _ide = _activator.getIde();
    _project = ProjectManager.getInstance().loadProject(_root.getPath());
    ProjectManager.getInstance().openProject(_project);
    // The plugin adds its compile tasks once it sees the project opened.
    for (int i = 0; i < 100 && CompilerManager.getInstance(_project).getAfterTasks().length == 0; i++) {
      Thread.sleep(100);
    }
  }

  @AfterClass
  public static void stop() throws Exception {
    // Null when start failed before the project was loaded.
    if (_project != null) {
      ProjectManager.getInstance().closeProject(_project);
    }
    _activator.stop(null);
    _service.stop();
  }

  /**
   * Lays out app as a Gradle Android module with src/main paths, and legacy as an Android module
   * with an empty facet configuration. Legacy also carries a manifest with the API key, a ProGuard
   * config and a mapping file. Lib is a plain Java module with no facet.
   */
  private static void writeProject() throws IOException {
    write("app/app.iml", iml("/src/main/AndroidManifest.xml", "/src/main/res", "/src/main/assets"));
    write("app/build.gradle", "buildscript {\n    repositories {\n        jcenter()\n    }\n"
        + "    dependencies {\n        classpath 'com.android.tools.build:gradle:1.2.3'\n    }\n}\n"
        + "apply plugin: 'com.android.application'\n\nandroid {\n    compileSdkVersion 21\n}\n\n"
        + "dependencies {\n    compile 'com.android.support:appcompat-v7:21.0.3'\n}\n");
    // No meta-data, so the app manifest starts without an API key and onboarding has to add it.
    write("app/src/main/AndroidManifest.xml", manifest("com.example.app", ""));
    write("app/src/main/res/values/strings.xml",
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n    <string name=\"app_name\">Example</string>\n</resources>\n");
    // The line after super.onCreate() matters: onboarding must insert the start call right after
    // the super call, not at the method's end.
    write("app/src/main/java/com/example/app/App.java", "package com.example.app;\n\n"
        + "import android.app.Application;\n\npublic class App extends Application {\n"
        + "    @Override\n    public void onCreate() {\n        super.onCreate();\n        String name = super.toString();\n    }\n}\n");

    // All three paths null, so the facet configuration is written empty.
    write("legacy/legacy.iml", iml(null, null, null));
    write("legacy/AndroidManifest.xml", manifest("com.example.legacy",
        "        <meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\"" + API_KEY + "\"/>\n"));
    write("legacy/res/values/strings.xml", "<resources><string name=\"app_name\">Legacy</string></resources>\n");
    write("legacy/proguard-project.txt", "-keep class com.example.legacy.Main\n");
    // The release test expects exactly this file to be uploaded.
    write("legacy/proguard_logs/mapping.txt", MAPPING);

    // No Android facet; the first test expects the binding to leave this module out.
    write("lib/lib.iml", "<module type=\"JAVA_MODULE\" version=\"4\"/>\n");
  }

  /**
   * Returns a module file with an Android facet. The three path options are written only when
   * manifest is non-null; res and assets are then inserted as given.
   */
  private static String iml(String manifest, String res, String assets) {
    StringBuilder options = new StringBuilder();
    if (manifest != null) {
      options.append("<option name=\"MANIFEST_FILE_RELATIVE_PATH\" value=\"" + manifest + "\"/>")
          .append("<option name=\"RES_FOLDER_RELATIVE_PATH\" value=\"" + res + "\"/>")
          .append("<option name=\"ASSETS_FOLDER_RELATIVE_PATH\" value=\"" + assets + "\"/>");
    }
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<module type=\"JAVA_MODULE\" version=\"4\">\n"
        + "  <component name=\"FacetManager\">\n    <facet type=\"android\" name=\"Android\">\n"
        + "      <configuration>" + options + "</configuration>\n    </facet>\n  </component>\n"
        + "  <component name=\"NewModuleRootManager\"/>\n</module>\n";
  }

  /**
   * Uses versionName 1.0 and application .App, which the first test reads back as
   * com.example.app.App under package com.example.app. metaData is inserted inside application
   * unchanged.
   */
  private static String manifest(String packageName, String metaData) {
    return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
        + "    package=\"" + packageName + "\" android:versionCode=\"3\" android:versionName=\"1.0\">\n"
        + "\n"
        + "    <application\n"
        + "        android:name=\".App\"\n"
        + "        android:label=\"Example\">\n"
        + metaData
        + "    </application>\n"
        + "\n"
        + "</manifest>\n";
  }

  private static File write(String path, String text) throws IOException {
    return write(new File(_root, path), text);
  }

  private static File write(File file, String text) throws IOException {
    // Overwrites any existing file; commons-io creates missing parent folders, which the nested
    // paths in writeProject rely on.
    FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    return file;
  }

  private static String read(String path) throws IOException {
    return FileUtils.readFileToString(new File(_root, path), StandardCharsets.UTF_8);
  }

  /**
   * Linear search by name over the binding's current projects; returns null on no match, which is
   * how lib's absence is checked.
   */
  private static IntelliJIdeProject project(String name) {
    for (IntelliJIdeProject project : _ide.getProjects()) {
      if (project.getName().equals(name)) {
        return project;
      }
    }
    return null;
  }

  @Test
  public void androidModulesAreFoundWithTheirManifests() throws Exception {
    // Refreshes the binding's project list before it is searched.
    _ide.updateProjects();
    assertNull(project("lib"));

    IntelliJIdeProject app = project("app");
    assertEquals("com.example.app", app.getId());
    assertTrue(app.isGradleProject());
    AndroidProject appProject = _ide.createAndroidProject(app);
    ManifestData appManifest = appProject.getManifestData();
    assertEquals("com.example.app.App", appManifest.getApplicationClass());
    assertEquals("1.0", appManifest.getVersionName());
    // Both sides are made canonical so that different spellings of the same path still compare
    // equal.
    assertEquals(new File(_root, "app/src/main/res/values/com_crashlytics_export_strings.xml").getCanonicalFile(),
        appProject.getResourceFile().getCanonicalFile());

    IntelliJIdeProject legacy = project("legacy");
    assertFalse(legacy.isGradleProject());
    assertEquals(API_KEY, _ide.createAndroidProject(legacy).getManifestData().getApiKey());

    // Each kind of project gets the build steps of its builder.
    assertTrue(_ide.getBuildHandler(appProject) instanceof AndroidGradleBuildHandler);
    assertTrue(_ide.getDeobsManager(appProject) instanceof AndroidGradleDeobsManager);
    // A fresh Android project is created for each lookup; the handler kind depends only on the
    // module, non-Gradle here.
    assertTrue(_ide.getBuildHandler(_ide.createAndroidProject(legacy)) instanceof IntelliJBuildHandler);
    assertTrue(_ide.getDeobsManager(_ide.createAndroidProject(legacy)) instanceof IntelliJDeobsManager);
  }

  @Test
  public void buildWritesTheBuildIdAndCleansItUp() throws Exception {
    File resource = new File(_root, "legacy/res/values/com_crashlytics_export_strings.xml");
    // Empty user data, so no RELEASE_BUILD_KEY: a plain build.
    CompileContext context = context(new HashMap<Key, Object>());
    // runTasks also asserts there is exactly one before task and that it succeeds.
    runTasks(CompilerManager.getInstance(_project).getBeforeTasks(), context);
    // The before task must have written a build id resource into legacy's res/values.
    UUID buildId = XmlBuildIdReader.create(resource).getBuildId();
    assertNotNull(buildId);

    runTasks(CompilerManager.getInstance(_project).getAfterTasks(), context);
    // The after task must delete the resource again.
    assertFalse(resource.exists());
  }

  @Test
  public void releaseBuildStoresAndUploadsTheMapping() throws Exception {
    // Baseline count, since the shared service keeps everything it received.
    int before = _service.received("mappings").size();
    Map<Key, Object> userData = new HashMap<Key, Object>();
    // Marks a release build and gives the ProGuard config path.
    userData.put(Key.create("RELEASE_BUILD_KEY"), Boolean.TRUE);
    userData.put(Key.create("ANDROID_PROGUARD_CFG_PATH"), new File(_root, "legacy/proguard-project.txt").getPath());
    CompileContext context = context(userData);

    runTasks(CompilerManager.getInstance(_project).getBeforeTasks(), context);
    // Read between the tasks, because the after task deletes this file.
    UUID buildId = XmlBuildIdReader.create(
        new File(_root, "legacy/res/values/com_crashlytics_export_strings.xml")).getBuildId();
    runTasks(CompilerManager.getInstance(_project).getAfterTasks(), context);

    List<JSONObject> mappings = _service.received("mappings");
    // Exactly one new upload for this build.
    assertEquals(before + 1, mappings.size());
    JSONObject mapping = mappings.get(mappings.size() - 1);
    assertEquals(buildId.toString(), mapping.get("build_id"));
    assertEquals("proguard", mapping.get("obfuscator"));
    // The uploaded bytes must equal the mapping file's content.
    assertArrayEquals(MAPPING.getBytes(StandardCharsets.UTF_8), (byte[]) mapping.get("file"));
    // Sent once: nothing is left waiting for the periodic upload.
    AndroidProject legacy = _ide.createAndroidProject(project("legacy"));
    // Nothing is left cached after this build.
    assertFalse(_ide.getDeobsManager(legacy).hasCachedDeobfuscationFiles());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void onboardingEditsGradleManifestStringsAndApplicationClass() throws Exception {
    // Matches the organization in the service data, with the same key.
    JSONObject orgJson = new JSONObject();
    orgJson.put("id", "acme");
    orgJson.put("name", "Acme");
    orgJson.put("api_key", API_KEY);
    Organization org = new Organization(orgJson);

    Onboarder crashReporting = onboarder(org, OnboardingConstants.CRASHLYTICS_KIT, Optional.<KitAccount>absent());
    List<CodeChange> changes = crashReporting.getCodeChanges();
    Set<String> changed = new HashSet<String>();
    // Only non-empty changes count; their titles are collected, and the set is printed on failure.
    for (CodeChange change : changes) {
      if (!change.isEmpty()) {
        changed.add(change.getTitle());
      }
    }
    assertTrue(changed.toString(), changed.contains("build.gradle"));
    assertTrue(changed.toString(), changed.contains("AndroidManifest.xml"));
    assertTrue(changed.toString(), changed.contains("App.java"));
    // Writes workspace and code changes, then waits for the IDE to save the documents.
    apply(crashReporting, changes);

    // The version comes from the service's latest_release_identifier for the kit.
    assertTrue(read("app/build.gradle").contains("compile('com.crashlytics.sdk.android:crashlytics:2.6.8@aar')"));
    String manifest = read("app/src/main/AndroidManifest.xml");
    assertTrue(manifest.contains("<meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\"" + API_KEY + "\"/>"));
    assertTrue(manifest.contains("<uses-permission android:name=\"android.permission.INTERNET\"/>"));
    String application = read("app/src/main/java/com/example/app/App.java");
    assertTrue(application.contains("import com.crashlytics.android.Crashlytics;\n"));
    assertTrue(application.contains("super.onCreate();\n        Fabric.with(this, new Crashlytics());\n"));
    // The module now reports Crashlytics, and a second onboarding has nothing left to do.
    assertTrue(project("app").hasCrashlytics(Optional.of(_ide.createAndroidProject(project("app")).getManifestData())));
    // A fresh onboarder on the edited module must produce only empty changes.
    assertTrue(Onboarder.allEmpty(Optional.of(
        onboarder(org, OnboardingConstants.CRASHLYTICS_KIT, Optional.<KitAccount>absent()))));

    // A kit with account keys puts them into strings.xml.
    JSONObject primary = new JSONObject();
    // The account's primary keys; the consumer key must reach strings.xml as twitter_consumerKey.
    primary.put("consumerKey", "ck123");
    primary.put("consumerSecret", "cs456");
    JSONObject keys = new JSONObject();
    keys.put("primary", primary);
    JSONObject account = new JSONObject();
    account.put("keys", keys);
    // The start call as the user formatted it gets the Twitter kit added, its arguments kept.
    write("app/src/main/java/com/example/app/App.java",
        application.replace("Fabric.with(this, new Crashlytics());", "Fabric.with(this,new Crashlytics());"));
    Onboarder twitter = onboarder(org, OnboardingConstants.TWITTER_KIT, Optional.of(new KitAccount(account)));
    apply(twitter, twitter.getCodeChanges());
    assertTrue(read("app/src/main/java/com/example/app/App.java")
        .contains("\n        Fabric.with(this,new Crashlytics(), new Twitter(authConfig));\n"));
    String strings = read("app/src/main/res/values/strings.xml");
    assertTrue(strings, strings.contains("<string name=\"twitter_consumerKey\">ck123</string>"));
    // The existing app_name string must survive the edit.
    assertTrue(strings, strings.contains("<string name=\"app_name\">Example</string>"));
  }

  /**
   * Builds an onboarder for the app module with a progress callback that does nothing, and fails
   * the test if none is returned.
   */
  private static Onboarder onboarder(Organization org, Kit kit, Optional<KitAccount> account) {
    Optional<Onboarder> onboarder = _ide.getOnboarder(project("app"), org, kit, account, new Callback<Progress>() {
      @Override
      public void call(Progress progress) {
      }
    });
    assertTrue(onboarder.isPresent());
    return onboarder.get();
  }

  /**
   * Applies the changes as the onboarding page does, then lets the IDE save the documents.
   */
  private static void apply(Onboarder onboarder, List<CodeChange> changes) throws Exception {
    // Workspace changes come first, then the code changes are committed.
    for (WorkspaceChange change : onboarder.getWorkspaceChanges()) {
      change.applyChange();
    }
    onboarder.commitCodeChanges(changes);
    // invokeAndWait on an empty task returns only after events queued earlier on the Swing thread
    // have run, so saves started by the commit finish before the files are read.
    SwingUtilities.invokeAndWait(new Runnable() {
      @Override
      public void run() {
      }
    });
  }

  /**
   * A build of all the project's modules, as the IDE starts one.
   */
  private static CompileContext context(final Map<Key, Object> userData) {
    // Every module is in scope, so tasks see app, legacy and lib alike.
    final Module[] modules = ModuleManager.getInstance(_project).getModules();
    final CompileScope scope = new CompileScope() {
      @Override
      public Module[] getAffectedModules() {
        return modules;
      }

      @Override
      public Map<Key, Object> exportUserData() {
        // Returns the caller's map itself, so the tasks read exactly the keys the test put.
        return userData;
      }
    };
    return new CompileContext() {
      @Override
      public CompileScope getCompileScope() {
        return scope;
      }
    };
  }

  /**
   * Runs the tasks the plugin added to the project's compiler.
   */
  private static void runTasks(CompileTask[] tasks, CompileContext context) {
    // Exactly one task must be registered, and it must report success.
    assertEquals(1, tasks.length);
    assertTrue(tasks[0].execute(context));
  }
}
