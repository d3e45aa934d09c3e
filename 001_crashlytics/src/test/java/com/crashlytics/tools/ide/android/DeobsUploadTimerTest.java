package com.crashlytics.tools.ide.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.crashlytics.api.GoogleAnalyticsApi;
import com.crashlytics.api.RestfulFeatureApi;
import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.stubs.webservice.WebService;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.DeobfuscationManager;
import com.crashlytics.tools.intellij.core.IntelliJIDE;
import com.crashlytics.tools.intellij.core.IntelliJIdeProject;
import com.crashlytics.tools.intellij.core.IntelliJReleaseNotesManager;
import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Key;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The periodic mapping upload, on an IDE-built module whose build left its mapping waiting,
 * against the web service stand-in, and the release build that hands a failed upload on to it.
 * The timer's first run is the one tested (delay 0); its retry period is fixed at 30 s and not
 * waited for.
 */
public class DeobsUploadTimerTest {
  private static final String API_KEY = "0123456789abcdef0123456789abcdef01234567";
  private static final String MAPPING = "com.example.periodic.Main -> a:\n";
  private static final String TIMER_THREAD = "Crashlytics Deobfuscation Uploader";

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  private WebService _service;
  private AndroidPluginSupport _support;
  private IntelliJIDE _ide;
  private Project _project;
  private DeobfuscationManager _deobs;

  /**
   * An IDE-built module that runs ProGuard, holds an API key and has a mapping from its last
   * build; the IDE binding with its own plugin support, whose upload timer is not started yet.
   */
  @Before
  public void start() throws Exception {
    File data = write(_tmp.newFile("webservice.json"), "{\"users\":[],\"organizations\":[{\"id\":\"acme\","
        + "\"name\":\"Acme\",\"api_key\":\"" + API_KEY + "\"}]}");
    File root = _tmp.newFolder("project");
    write(new File(root, "periodic/periodic.iml"), "<module type=\"JAVA_MODULE\" version=\"4\"><component "
        + "name=\"FacetManager\"><facet type=\"android\" name=\"Android\"><configuration/></facet></component></module>\n");
    write(new File(root, "periodic/AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
        + " package=\"com.example.periodic\"><application><meta-data android:name=\"com.crashlytics.ApiKey\""
        + " android:value=\"" + API_KEY + "\"/></application></manifest>\n");
    write(new File(root, "periodic/res/values/strings.xml"), "<resources/>\n");
    write(new File(root, "periodic/proguard-project.txt"), "-keep class com.example.periodic.Main\n");
    write(new File(root, "periodic/proguard_logs/mapping.txt"), MAPPING);

    _service = WebService.start(data, 0);
    RestfulWebApi api = new RestfulWebApi(_service.getUrl());
    DeveloperTools.setWebApi(api);
    File pluginDir = _tmp.newFolder("plugin");
    _support = new AndroidPluginSupport();
    _ide = new IntelliJIDE(ProjectManager.getInstance(), pluginDir, _support,
        new IntelliJReleaseNotesManager(pluginDir), api, api, new RestfulFeatureApi(api, _service.getUrl()),
        new GoogleAnalyticsApi());
    _project = ProjectManager.getInstance().loadProject(root.getPath());
    ProjectManager.getInstance().openProject(_project);
    // The module holds an API key, so updating the projects writes its build id.
    _ide.updateProjects();
    _deobs = _ide.getDeobsManager(_ide.createAndroidProject(periodic(_ide)));
  }

  @After
  public void stop() {
    _support.stopPlugin();
    ProjectManager.getInstance().closeProject(_project);
    _ide.dispose();
    _service.stop();
  }

  @Test
  public void storedMappingIsUploadedAndTheTimerStops() throws Exception {
    // The release build stored its mapping, whose upload failed.
    _deobs.storeDeobfuscationFile(write(_tmp.newFile("mapping.txt"), MAPPING), "proguard", "4.7");
    assertTrue(_deobs.hasCachedDeobfuscationFiles());
    Set<Thread> before = Thread.getAllStackTraces().keySet();

    _support.startUploadingDeobfuscationFiles(_ide, 0);

    Thread timer = newTimerThread(before);
    for (int i = 0; i < 100 && _service.received("mappings").isEmpty(); i++) {
      Thread.sleep(100);
    }
    List<JSONObject> mappings = _service.received("mappings");
    assertEquals(1, mappings.size());
    assertEquals("proguard", mappings.get(0).get("obfuscator"));
    assertArrayEquals(MAPPING.getBytes(StandardCharsets.UTF_8), (byte[]) mappings.get(0).get("file"));
    // All were sent: nothing waits any more and the timer is cancelled, so its thread ends (or
    // had ended before it was looked for).
    if (timer != null) {
      timer.join(5000);
      assertFalse(timer.isAlive());
    }
    assertFalse(_deobs.hasCachedDeobfuscationFiles());
  }

  /**
   * A release build whose upload fails, the service being down, leaves its mapping to the
   * periodic upload, which it starts.
   */
  @Test
  public void releaseBuildWhoseUploadFailsStartsThePeriodicUpload() throws Exception {
    _service.stop();
    final Map<Key, Object> userData = new HashMap<Key, Object>();
    userData.put(Key.create("RELEASE_BUILD_KEY"), Boolean.TRUE);
    userData.put(Key.create("ANDROID_PROGUARD_CFG_PATH"), new File(_project.getBasePath(), "periodic/proguard-project.txt").getPath());
    final CompileScope scope = new CompileScope() {
      @Override
      public Module[] getAffectedModules() {
        return ModuleManager.getInstance(_project).getModules();
      }

      @Override
      public Map<Key, Object> exportUserData() {
        return userData;
      }
    };
    CompileContext context = () -> scope;
    Set<Thread> before = Thread.getAllStackTraces().keySet();

    assertTrue(_ide.preCompileTask(context));
    assertTrue(_ide.postCompileTask(context));

    assertTrue(_deobs.hasCachedDeobfuscationFiles());
    assertNotNull(newTimerThread(before));
  }

  private static Thread newTimerThread(Set<Thread> before) {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (TIMER_THREAD.equals(thread.getName()) && !before.contains(thread)) {
        return thread;
      }
    }
    return null;
  }

  private static IntelliJIdeProject periodic(IntelliJIDE ide) {
    for (IntelliJIdeProject project : ide.getProjects()) {
      if (project.getName().equals("periodic")) {
        return project;
      }
    }
    throw new AssertionError("Module not found: " + ide.getProjects());
  }

  private static File write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }
}
