package com.crashlytics.tools.ide.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The periodic mapping upload, on an IDE-built module whose build left its mapping waiting,
 * against the web service stand-in. The timer's first run is the one tested (delay 0); its retry
 * period is fixed at 30 s and not waited for.
 */
public class DeobsUploadTimerTest {
  private static final String API_KEY = "0123456789abcdef0123456789abcdef01234567";
  private static final String MAPPING = "com.example.periodic.Main -> a:\n";
  private static final String TIMER_THREAD = "Crashlytics Deobfuscation Uploader";

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  @Test
  public void storedMappingIsUploadedAndTheTimerStops() throws Exception {
    File data = write(_tmp.newFile("webservice.json"), "{\"users\":[],\"organizations\":[{\"id\":\"acme\","
        + "\"name\":\"Acme\",\"api_key\":\"" + API_KEY + "\"}]}");
    File root = _tmp.newFolder("project");
    write(new File(root, "periodic/periodic.iml"), "<module type=\"JAVA_MODULE\" version=\"4\"><component "
        + "name=\"FacetManager\"><facet type=\"android\" name=\"Android\"><configuration/></facet></component></module>\n");
    write(new File(root, "periodic/AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
        + " package=\"com.example.periodic\"><application><meta-data android:name=\"com.crashlytics.ApiKey\""
        + " android:value=\"" + API_KEY + "\"/></application></manifest>\n");
    write(new File(root, "periodic/res/values/strings.xml"), "<resources/>\n");

    WebService service = WebService.start(data, 0);
    RestfulWebApi api = new RestfulWebApi(service.getUrl());
    DeveloperTools.setWebApi(api);
    File pluginDir = _tmp.newFolder("plugin");
    AndroidPluginSupport support = new AndroidPluginSupport();
    IntelliJIDE ide = new IntelliJIDE(ProjectManager.getInstance(), pluginDir, support,
        new IntelliJReleaseNotesManager(pluginDir), api, api, new RestfulFeatureApi(api, service.getUrl()),
        new GoogleAnalyticsApi());
    Project project = ProjectManager.getInstance().loadProject(root.getPath());
    ProjectManager.getInstance().openProject(project);
    try {
      // The module holds an API key, so updating the projects writes its build id; the release
      // build then stored its mapping, whose upload failed.
      ide.updateProjects();
      DeobfuscationManager deobs = ide.getDeobsManager(ide.createAndroidProject(periodic(ide)));
      deobs.storeDeobfuscationFile(write(_tmp.newFile("mapping.txt"), MAPPING), "proguard", "4.7");
      assertTrue(deobs.hasCachedDeobfuscationFiles());
      Set<Thread> before = Thread.getAllStackTraces().keySet();

      support.startUploadingDeobfuscationFiles(ide, 0);

      Thread timer = null;
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        if (TIMER_THREAD.equals(thread.getName()) && !before.contains(thread)) {
          timer = thread;
        }
      }
      for (int i = 0; i < 100 && service.received("mappings").isEmpty(); i++) {
        Thread.sleep(100);
      }
      List<JSONObject> mappings = service.received("mappings");
      assertEquals(1, mappings.size());
      assertEquals("proguard", mappings.get(0).get("obfuscator"));
      assertArrayEquals(MAPPING.getBytes(StandardCharsets.UTF_8), (byte[]) mappings.get(0).get("file"));
      // All were sent: nothing waits any more and the timer is cancelled, so its thread ends (or
      // had ended before it was looked for).
      if (timer != null) {
        timer.join(5000);
        assertFalse(timer.isAlive());
      }
      assertFalse(deobs.hasCachedDeobfuscationFiles());
    } finally {
      support.stopPlugin();
      ProjectManager.getInstance().closeProject(project);
      ide.dispose();
      service.stop();
    }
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
