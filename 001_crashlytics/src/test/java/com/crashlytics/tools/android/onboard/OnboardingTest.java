/*
 * Writes a small Gradle Android project (build.gradle plus src/main) into a temporary folder for
 * each test, runs kit onboarders over it and checks the exact text they write. Each onboarder
 * yields workspace changes and code changes; apply runs all workspace changes before any code
 * change. Onboarder.allEmpty on a freshly built onboarder is used to show that a second run finds
 * nothing left to do. Gradle onboarders parse build.gradle when they are constructed, so one built
 * before a change still sees the old text. The application-class tests also load the folder as an
 * IntelliJ project and wait for the event thread before reading results.
 */
package com.crashlytics.tools.android.onboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crashlytics.api.KitAccount;
import com.crashlytics.api.KitDetail;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.StandardAndroidProjectFactory;
import com.crashlytics.tools.android.onboard.directions.ModifiableExampleClass;
import com.crashlytics.tools.android.onboard.dsl.DefaultModifiableNode;
import com.crashlytics.tools.android.onboard.dsl.DefaultModifiableXml;
import com.crashlytics.tools.android.onboard.dsl.general.EnvironmentFactory;
import com.crashlytics.tools.android.onboard.kits.KitUtils;
import com.crashlytics.tools.android.onboard.kits.KitXmlOnboarderFactory;
import com.crashlytics.tools.intellij.onboard.classes.IntelliJClassOnboarder;
import com.crashlytics.tools.utils.GradleParser;
import com.crashlytics.tools.utils.GradleTokenizer;
import com.crashlytics.tools.utils.Pair;
import com.crashlytics.tools.utils.xml.XmlNode;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Onboards kits into a small Gradle Android project written to a temporary folder.
 */
public class OnboardingTest {
  /**
   * The key written into the manifest by onboarding and read back through the project's manifest
   * data.
   */
  private static final String API_KEY = "0123456789abcdef0123456789abcdef01234567";

  /**
   * Starts with jcenter as the only buildscript repository, no root repositories block and a
   * single dependency, so every Fabric addition shows up as new text.
   */
  private static final String BUILD_GRADLE =
      "buildscript {\n"
      + "    repositories {\n"
      + "        jcenter()\n"
      + "    }\n"
      + "    dependencies {\n"
      + "        classpath 'com.android.tools.build:gradle:1.2.3'\n"
      + "    }\n"
      + "}\n"
      + "apply plugin: 'com.android.application'\n"
      + "\n"
      + "android {\n"
      + "    compileSdkVersion 21\n"
      + "}\n"
      + "\n"
      + "dependencies {\n"
      + "    compile 'com.android.support:appcompat-v7:21.0.3'\n"
      + "}\n";

  @Rule public TemporaryFolder _folder = new TemporaryFolder();

  private File _root;
  private File _buildGradle;
  private File _manifest;

  @Before
  public void writeProject() throws IOException {
    _root = _folder.newFolder("app");
    _buildGradle = new File(_root, "build.gradle");
    // Lives under src/main, not the project root, so callers must pass the manifest and res paths
    // explicitly.
    _manifest = new File(_root, "src/main/AndroidManifest.xml");
    new File(_root, "src/main/res/values").mkdirs();
    write(_buildGradle, BUILD_GRADLE);
    write(_manifest, manifest(""));
  }

  /**
   * metaData is inserted just before </application>; writeProject passes "" so the project starts
   * without a key.
   */
  private static String manifest(String metaData) {
    return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
        + "    package=\"com.example.app\">\n"
        + "\n"
        + "    <application\n"
        + "        android:name=\".App\"\n"
        + "        android:label=\"Example\">\n"
        + "        <activity android:name=\".MainActivity\">\n"
        + "            <intent-filter>\n"
        + "                <action android:name=\"android.intent.action.MAIN\" />\n"
        + "                <category android:name=\"android.intent.category.LAUNCHER\" />\n"
        + "            </intent-filter>\n"
        + "        </activity>\n"
        + metaData
        + "    </application>\n"
        + "\n"
        + "</manifest>\n";
  }

  @Test
  public void onboardingCrashReportingAddsPluginRepositoryDependencyKeyAndPermission() throws Exception {
    // Gives the kit release 2.5.5, which decides the version written into the dependency line.
    Kit kit = latest(OnboardingConstants.CRASHLYTICS_KIT, "2.5.5");
    apply(crashReportingOnboarder(kit));

    String gradle = read(_buildGradle);
    // Parses the result into blocks, so each check looks inside the right block and not anywhere
    // in the file.
    GradleParser parser = new GradleParser(new GradleTokenizer(gradle));
    GradleParser.Block buildscript = parser.getRoot().getChild("buildscript").get();
    String buildscriptText = parser.getText(buildscript);
    assertTrue(buildscriptText.contains("maven { url 'https://maven.fabric.io/public' }"));
    assertTrue(buildscriptText.contains("classpath 'io.fabric.tools:gradle:1.+'"));
    // The Fabric plugin line goes directly after the existing android plugin line.
    assertTrue(gradle.contains("apply plugin: 'com.android.application'\napply plugin: 'io.fabric'\n"));
    // The root repositories block did not exist before, so onboarding created it.
    assertTrue(parser.getText(parser.getRoot().getChild("repositories").get())
        .contains("maven { url 'https://maven.fabric.io/public' }"));
    assertTrue(parser.getText(parser.getRoot().getChild("dependencies").get()).contains(
        "    compile('com.crashlytics.sdk.android:crashlytics:2.5.5@aar') {\n"
        + "        transitive = true;\n"
        + "    }\n"));
    // Nothing was inserted ahead of the existing jcenter line; the text up to it is unchanged.
    assertTrue(gradle.startsWith(BUILD_GRADLE.substring(0, BUILD_GRADLE.indexOf("        jcenter()"))));

    String manifest = read(_manifest);
    // The permission goes on its own line followed by a blank line, just before the application
    // element.
    assertTrue(manifest.contains(
        "    <uses-permission android:name=\"android.permission.INTERNET\"/>\n\n    <application"));
    assertTrue(manifest.contains("        <meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\""
        + API_KEY + "\"/>\n    </application>"));
    // Still well-formed, and read back by the program's own manifest reader.
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(_manifest);
    // project() builds a new project each time, so the manifest is read again from disk.
    assertEquals(API_KEY, project().getManifestData().getApiKey());
    assertTrue(project().getManifestData().usesPermission("android.permission.INTERNET"));

    // A second run finds everything in place.
    assertTrue(Onboarder.allEmpty(Optional.of(crashReportingOnboarder(kit))));
  }

  @Test
  public void kitUpdateRewritesTheVersion() throws Exception {
    apply(crashReportingOnboarder(latest(OnboardingConstants.CRASHLYTICS_KIT, "2.5.5")));

    // The onboarder sees the newer release as an update, and changes nothing else.
    Onboarder newer = crashReportingOnboarder(latest(OnboardingConstants.CRASHLYTICS_KIT, "2.6.0"));
    List<CodeChange> changes = newer.getCodeChanges();
    // The highest priority among the changes is UPDATE, meaning the version has changed and
    // nothing new must be added.
    assertEquals(HasChange.ChangePriority.UPDATE, HasChange.ChangePriority.getMax(changes));

    // Given the old and new coordinates, getUpdates produces a change that rewrites the version
    // where the dependency stands.
    Optional<CodeChange> update = AndroidGradleUpdater.getUpdates(new FileCode(_buildGradle),
        OnboardingConstants.CRASHLYTICS_KIT,
        ModuleRevisionId.newInstance("com.crashlytics.sdk.android", "crashlytics", "2.5.5"),
        ModuleRevisionId.newInstance("com.crashlytics.sdk.android", "crashlytics", "2.6.0"));
    update.get().applyChange();

    String gradle = read(_buildGradle);
    assertTrue(gradle.contains("compile('com.crashlytics.sdk.android:crashlytics:2.6.0@aar') {"));
    assertFalse(gradle.contains("2.5.5"));
    // newer parsed build.gradle when it was built, before the update, so it still reports changes;
    // a freshly built onboarder reports none.
    assertFalse(Onboarder.allEmpty(Optional.of(newer)));
    assertTrue(Onboarder.allEmpty(Optional.of(crashReportingOnboarder(
        latest(OnboardingConstants.CRASHLYTICS_KIT, "2.6.0")))));
    // A kit that is not in build.gradle has nothing to update.
    assertFalse(AndroidGradleUpdater.getUpdates(new FileCode(_buildGradle), OnboardingConstants.ANSWERS_KIT,
        ModuleRevisionId.newInstance("com.crashlytics.sdk.android", "answers", "1.0.0"),
        ModuleRevisionId.newInstance("com.crashlytics.sdk.android", "answers", "1.1.0")).isPresent());
  }

  @Test
  public void buildPropertiesGoIntoGradle() throws Exception {
    // Collects the build properties of every kit in the NDK kit group.
    Iterable<BuildProperty> ndkProperties = KitUtils.collectBuildProperties(
        KitUtils.getOnboardableKitsFromKitGroup(OnboardingConstants.CRASHLYTICS_NDK_KIT));
    applyAll(buildPropertiesOnboarder(ImmutableSet.copyOf(ndkProperties)).getCodeChanges());

    String gradle = read(_buildGradle);
    // With no crashlytics block present, a new one is appended at the end of the file holding the
    // three properties.
    assertTrue(gradle.endsWith("\ncrashlytics {\n"
        + "    enableNdk true\n"
        + "    androidNdkOut 'src/main/obj'\n"
        + "    androidNdkLibsOut 'src/main/libs'\n"
        + "}\n"));

    // A changed value is rewritten in place; a value already set is left alone.
    applyAll(buildPropertiesOnboarder(ImmutableSet.of(
        new BuildProperty("androidNdkOut", "obj", "", BuildProperty.Type.PATH, true),
        new BuildProperty("enableNdk", "true", "", BuildProperty.Type.TOGGLE, true))).getCodeChanges());
    gradle = read(_buildGradle);
    // androidNdkOut is rewritten in place, enableNdk stays as it was, and androidNdkLibsOut, which
    // was not in this second set, is kept.
    assertTrue(gradle.contains("    enableNdk true\n    androidNdkOut 'obj'\n    androidNdkLibsOut 'src/main/libs'\n}"));
    // Counting the split pieces minus one gives the number of blocks; a single "crashlytics {"
    // yields 2 pieces, so 1.
    assertEquals(1, gradle.split("crashlytics \\{").length - 1);
  }

  @Test
  public void commandLineOnboardingWritesTheManifestKey() throws Exception {
    // A first run adds the key meta-data and the INTERNET permission.
    runCommandLine(API_KEY);
    String manifest = read(_manifest);
    assertEquals(API_KEY, project().getManifestData().getApiKey());
    assertTrue(project().getManifestData().usesPermission("android.permission.INTERNET"));

    // Run again over the key now in place (the manifest's key is the project's key): the key's
    // value is rewritten where it stands, once.
    runCommandLine(API_KEY);
    manifest = read(_manifest);
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(_manifest);
    assertEquals(API_KEY, project().getManifestData().getApiKey());
    // The -1 limit keeps trailing empty pieces, so 2 pieces means the key appears exactly once in
    // the file.
    assertEquals(2, manifest.split(API_KEY, -1).length);
  }

  @Test
  public void startCallGoesIntoTheApplicationClassOnce() throws Exception {
    // With no start call in onCreate, the changes are NEW.
    String onboarded = onboardApplicationClass("        super.onCreate();\n", HasChange.ChangePriority.NEW);
    // The start call is added right after super.onCreate(), and the two imports follow the
    // existing one.
    assertEquals(application("        super.onCreate();\n        Fabric.with(this, new Crashlytics());\n",
        "import com.crashlytics.android.Crashlytics;\nimport io.fabric.sdk.android.Fabric;\n"), onboarded);
    assertTrue(Onboarder.allEmpty(Optional.of(applicationClassOnboarder())));
  }

  @Test
  public void legacyStartCallIsUpgradedToFabric() throws Exception {
    // A legacy start call gives FORCED_UPGRADE and is replaced by the Fabric call rather than kept
    // alongside it.
    String onboarded = onboardApplicationClass("        super.onCreate();\n        Crashlytics.start(this);\n",
        HasChange.ChangePriority.FORCED_UPGRADE);
    assertEquals(application("        super.onCreate();\n        Fabric.with(this, new Crashlytics());\n",
        "import com.crashlytics.android.Crashlytics;\nimport io.fabric.sdk.android.Fabric;\n"), onboarded);
  }

  private static String application(String onCreate, String imports) {
    return "package com.example.app;\n"
        + "\n"
        + "import android.app.Application;\n"
        + imports
        + "\n"
        + "public class App extends Application {\n"
        + "    @Override\n"
        + "    public void onCreate() {\n"
        + onCreate
        + "    }\n"
        + "}\n";
  }

  /**
   * Onboards the crash reporting kit into the module's Application class through the PSI; gives
   * the class's text after the change.
   */
  private String onboardApplicationClass(String onCreate, HasChange.ChangePriority expected) throws Exception {
    // The legacy body already uses Crashlytics and so already has its import; the expected result
    // still lists that import only once.
    String imports = onCreate.contains("Crashlytics.start") ? "import com.crashlytics.android.Crashlytics;\n" : "";
    File source = new File(_root, "src/main/java/com/example/app/App.java");
    write(source, application(onCreate, imports));
    // A module file lets the folder load as an IDE project with one module for the onboarder.
    write(new File(_root, "app.iml"), "<module/>");
    List<CodeChange> changes = applicationClassOnboarder().getCodeChanges();
    assertEquals(expected, HasChange.ChangePriority.getMax(changes));
    applyAll(changes);
    // The IDE's document is saved on the event thread.
    SwingUtilities.invokeAndWait(new Runnable() {
      @Override
      public void run() {
      }
    });
    return read(source);
  }

  private Onboarder applicationClassOnboarder() throws IOException {
    // Loads the temporary folder's root, which holds the app folder and its module file, as an
    // IntelliJ project.
    Project ideProject = ProjectManager.getInstance().loadProject(_folder.getRoot().getPath());
    Module module = ModuleManager.getInstance(ideProject).getModules()[0];
    return new IntelliJClassOnboarder(new FileAndroidOnboarder(API_KEY, project()), module,
        latest(OnboardingConstants.CRASHLYTICS_KIT, "2.5.5"), Optional.<KitAccount>absent());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void twitterKitDirectionsAndStringResourcesCarryTheAccountKeys() throws Exception {
    // Lays out keys.primary.consumerKey and consumerSecret, the shape the Twitter changes read
    // from the account.
    JSONObject primary = new JSONObject();
    primary.put("consumerKey", "ck123");
    primary.put("consumerSecret", "cs456");
    JSONObject keys = new JSONObject();
    keys.put("primary", primary);
    JSONObject account = new JSONObject();
    account.put("keys", keys);
    Optional<KitAccount> kitAccount = Optional.of(new KitAccount(account));

    // The example Activity text, plus the named insert positions loaded by locations(), are the
    // target of the kit's class changes.
    ModifiableExampleClass example = new ModifiableExampleClass("Start Activity",
        OnboardingExample.ACTIVITY.get(), locations(), ClassType.Activity);
    // Builds the Twitter kit's changes from the account and applies them to the example, which
    // collects them as one code change.
    ClassOnboarder.getChanges(OnboardingConstants.TWITTER_KIT, kitAccount)
        .apply(EnvironmentFactory.createEnvironment(example));
    File activity = new File(_root, "MainActivity.java");
    // Writes the example's text to a real file so the collected change can be applied to it and
    // read back.
    write(activity, example.getCodeChange().getTarget().getCode());
    example.getCodeChange().applyChange(new FileCode(activity));
    String directions = read(activity);
    assertTrue(directions.contains("import android.os.Bundle;\n"
        + "import io.fabric.sdk.android.Fabric;\n"
        + "import com.twitter.sdk.android.Twitter;\n"
        + "import com.twitter.sdk.android.core.TwitterAuthConfig;\n"));
    // The constants take their values from the account's primary keys.
    assertTrue(directions.contains(
        "    private static final String TWITTER_KEY = \"ck123\";\n"
        + "    private static final String TWITTER_SECRET = \"cs456\";\n"));
    assertTrue(directions.contains("super.onCreate(savedInstanceState);\n"
        + "        TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);\n"
        + "        Fabric.with(this, new Twitter(authConfig));\n"));

    File strings = new File(_root, "src/main/res/values/strings.xml");
    // Starts from the example strings resource, which holds app_name.
    write(strings, OnboardingExample.STRING_RESOURCE.get());
    // Parses the file again on every call, so each use sees the current text; XMLStreamException
    // is rethrown as IOException.
    XmlOnboarder.DefaultModifiableXmlProvider stringsProvider = () -> {
      try (java.io.InputStream in = new java.io.FileInputStream(strings)) {
        return new DefaultModifiableXml("strings.xml", new FileCode(strings),
            DefaultModifiableNode.fromDescriptor(XmlNode.fromInput(in), "\n"));
      } catch (javax.xml.stream.XMLStreamException e) {
        throw new IOException(e);
      }
    };
    // The same provider fills both provider arguments.
    Onboarder xmlOnboarder = KitXmlOnboarderFactory.create(OnboardingConstants.TWITTER_KIT, kitAccount,
        stringsProvider, stringsProvider);
    apply(xmlOnboarder);
    // Each account key becomes a string named twitter_ plus the key, placed after app_name and
    // before </resources>.
    assertTrue(read(strings).contains("    <string name=\"app_name\">Example</string>\n"
        + "    <string name=\"twitter_consumerKey\">ck123</string>\n"
        + "    <string name=\"twitter_consumerSecret\">cs456</string>\n"
        + "</resources>"));
    assertTrue(Onboarder.allEmpty(Optional.of(xmlOnboarder)));
  }

  private static Map<String, Integer> locations() throws IOException {
    // Turns each name=number line into a location; a value that is not a number throws
    // NumberFormatException.
    Properties properties = new Properties();
    properties.load(new java.io.StringReader(OnboardingExample.ACTIVITY_LOCATIONS.get()));
    Map<String, Integer> locations = new HashMap<String, Integer>();
    for (String name : properties.stringPropertyNames()) {
      locations.put(name, Integer.valueOf(properties.getProperty(name)));
    }
    return locations;
  }

  private void runCommandLine(String apiKey) {
    // The manifest, res and assets paths are passed because this project keeps them under src/main
    // rather than at its root.
    DeveloperTools.processArgs(new String[] {
        "-" + DeveloperTools.OPT_GENERATE_RESOURCE_FILE,
        "-" + DeveloperTools.OPT_INJECTABLE_MANIFEST,
        "-" + DeveloperTools.OPT_API_KEY, apiKey,
        "-" + DeveloperTools.OPT_PATH, _root.getPath(),
        "-" + DeveloperTools.OPT_MANIFEST_PATH, _manifest.getPath(),
        "-" + DeveloperTools.OPT_RES_PATH, new File(_root, "src/main/res").getPath(),
        "-" + DeveloperTools.OPT_ASSETS_PATH, new File(_root, "src/main/assets").getPath()});
  }

  /**
   * The Gradle and manifest steps of the kit onboarder, as the IDE chains them.
   */
  private Onboarder crashReportingOnboarder(Kit kit) throws IOException {
    String gradle = read(_buildGradle);
    // Chains the Gradle step and then the manifest step. build.gradle is parsed once here, so the
    // onboarder reflects the file as it was when built.
    return new ChainedOnboarder(
        new AndroidGradleOnboarder(OnboardingConstants.FABRIC_PLUGIN,
            Collections.singleton(kit.getRepository()),
            Collections.singletonList(Pair.pairOf(kit, Optional.<String>absent())),
            new GradleParser(new GradleTokenizer(gradle)), new FileCode(_buildGradle)),
        new ManifestOnboarder(new FileAndroidOnboarder(API_KEY, project()), Optional.of(API_KEY),
            Optional.of(kit.getPrettyName()), true));
  }

  private Onboarder buildPropertiesOnboarder(ImmutableSet<BuildProperty> properties) throws IOException {
    String gradle = read(_buildGradle);
    // Uses "\n" as the line separator for the lines it writes.
    return new GradleBuildPropertiesOnboarder(new FileCode(_buildGradle),
        new GradleParser(new GradleTokenizer(gradle)), "\n", properties);
  }

  private AndroidProject project() throws IOException {
    // Names the project root plus the src/main manifest and res paths, matching this project's
    // layout.
    Properties properties = new Properties();
    properties.setProperty(DeveloperTools.OPT_PATH, _root.getPath());
    properties.setProperty(DeveloperTools.OPT_MANIFEST_PATH, _manifest.getPath());
    properties.setProperty(DeveloperTools.OPT_RES_PATH, new File(_root, "src/main/res").getPath());
    return new StandardAndroidProjectFactory().create(properties);
  }

  /**
   * The kit at its latest release, as the kit service describes it.
   */
  @SuppressWarnings("unchecked")
  private static Kit latest(Kit kit, String version) {
    // Gives the kit the details the kit service would send; latest_release_identifier sets the
    // version that onboarding writes.
    JSONObject json = new JSONObject();
    json.put("identifier", kit.getPackageName());
    json.put("latest_release_identifier", version);
    json.put("name", kit.getPrettyName());
    json.put("description", kit.getDescription());
    return Kit.cloneWithDetails(kit, new KitDetail(json));
  }

  private static void apply(Onboarder onboarder) throws Exception {
    // Workspace changes run before code changes.
    for (WorkspaceChange change : onboarder.getWorkspaceChanges()) {
      change.applyChange();
    }
    applyAll(onboarder.getCodeChanges());
  }

  private static void applyAll(List<CodeChange> changes) throws Exception {
    for (CodeChange change : changes) {
      change.applyChange();
    }
  }

  private static String read(File file) throws IOException {
    // Reads and writes as UTF-8, matching how the tests build their expected text.
    return Files.asCharSource(file, StandardCharsets.UTF_8).read();
  }

  private static void write(File file, String text) throws IOException {
    // Creates missing parent folders, such as src/main/java/..., before writing.
    file.getParentFile().mkdirs();
    Files.asCharSink(file, StandardCharsets.UTF_8).write(text);
  }
}
