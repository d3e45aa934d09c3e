/*
 * Starts one local WebService for the whole class. Its data lists a user with a pending install
 * intent and two IntelliJ software entries, and its downloads folder holds the entries' files:
 * core.zip, a valid zip, and plugin.zip, which is not a zip. The core is started through
 * CoreBundleActivator with the web API URL stored in the IDE properties, and a
 * CrashlyticsBridgeImpl is built over the activator's IDE. The tests then drive the update finder,
 * the release notes manager and the install notification worker against this shared state. The
 * install intent is used up by the only test that reads it.
 */
package com.crashlytics.tools.intellij.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.crashlytics.stubs.webservice.WebService;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.ReleaseNotesListener;
import com.crashlytics.tools.android.ReleaseNotesManager;
import com.crashlytics.tools.android.StageableReleaseNotes;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.bootstrap.FileUpdate;
import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.intellij.PluginServices;
import com.crashlytics.tools.intellij.core.CoreBundleActivator;
import com.crashlytics.tools.intellij.core.IntelliJIDE;
import com.crashlytics.tools.intellij.core.IntelliJUpdateFinder;
import com.crashlytics.tools.utils.FileUtils;
import com.intellij.ide.util.PropertiesComponent;

import java.awt.Container;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Updates, release notes and the web install intent as the core's bridge runs them, against the
 * web service stand-in. The notification test needs a display (xvfb-run).
 */
public class UpdatesAndInstallIntentTest {
  /**
   * The kit bundle id put into the user's install intent; the kit handed to the install handler
   * must report this package name.
   */
  private static final String ANSWERS = "com.crashlytics.sdk.android.answers";

  /**
   * Class rule: one folder for all tests, holding the IDE properties, the service data and the
   * downloads.
   */
  @ClassRule
  public static TemporaryFolder _tmp = new TemporaryFolder();

  private static WebService _service;
  private static CoreBundleActivator _activator;
  private static IntelliJIDE _ide;
  private static CrashlyticsBridgeImpl _bridge;
  private static File _downloads;

  @BeforeClass
  public static void start() throws Exception {
    // Creates the home folder in case it does not exist yet.
    new File(System.getProperty("user.home")).mkdirs();
    // The IDE's stored properties go to a file in the temp folder; this is set before
    // PropertiesComponent is first used below.
    System.setProperty(PropertiesComponent.FILE_PROPERTY, new File(_tmp.getRoot(), "ide.properties").getPath());
    File data = _tmp.newFile("webservice.json");
    Files.write(data.toPath(), ("{\"users\":[{\"email\":\"dev@example.com\",\"password\":\"secret\",\"name\":\"Dev\","
        + "\"organizations\":[\"acme\"],\"install_intent\":{\"bundle_identifier\":\"" + ANSWERS + "\"}}],"
        + "\"organizations\":[{\"id\":\"acme\",\"name\":\"Acme\",\"api_key\":\"0a918f69e8dfe1adb6cd158cce426575af596f5a\"}],"
        + "\"software\":[{\"kind\":\"integrations\",\"platform\":\"intellij\",\"bundle_identifier\":"
        + "\"com.crashlytics.tools.intellij.managed\",\"latest_version\":\"2.4.0\",\"file\":\"core.zip\"},"
        + "{\"kind\":\"integrations\",\"platform\":\"intellij\",\"bundle_identifier\":"
        + "\"com.crashlytics.tools.intellij.plugin\",\"latest_version\":\"1.1.0\",\"file\":\"plugin.zip\"}]}")
        .getBytes(StandardCharsets.UTF_8));
    _downloads = _tmp.newFolder("downloads");
    // core.zip holds one jar named with version 2.4.0, matching the managed entry's
    // latest_version.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(_downloads, "core.zip")))) {
      zip.putNextEntry(new ZipEntry("com.crashlytics.tools.intellij.core_2.4.0.jar"));
      zip.write(new byte[] {1, 2, 3});
    }
    // plugin.zip holds plain text, for the test that expects a download that is not a zip to be
    // refused.
    Files.write(new File(_downloads, "plugin.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
    // Notes exist before the service starts; tests rewrite them with fresh random content.
    writeReleaseNotes();

    _service = WebService.start(data, 0);
    // The web API URL is stored in the IDE properties before the activator's init runs.
    PropertiesComponent.getInstance().setValue("crashlytics.webApiUrl", _service.getUrl());
    // Cleared again in stop so it does not carry over to other test classes in the same JVM.
    System.setProperty("crashlytics.releaseNotesUrl", _service.getUrl() + "/downloads/notes.html");
    _activator = new CoreBundleActivator();
    _activator.init(PluginServices.INTELLIJ_BRIDGE);
    _ide = _activator.getIde();
    _bridge = new CrashlyticsBridgeImpl(PluginServices.INTELLIJ_BRIDGE, Resources.getResourceProvider(), _ide);
    // Logs in through the API DeveloperTools holds after init, so the tests reach the service as
    // this user.
    DeveloperTools.getWebApi().authenticateUser("dev@example.com", "secret");
  }

  @AfterClass
  public static void stop() throws Exception {
    System.clearProperty("crashlytics.releaseNotesUrl");
    DeveloperTools.getWebApi().logout();
    _activator.stop(null);
    _service.stop();
  }

  private static String writeReleaseNotes() throws IOException {
    // A random UUID makes each call's notes differ from any earlier ones, so downloading them
    // counts as an update.
    String notes = "<p>" + UUID.randomUUID() + "</p>";
    Files.write(new File(_downloads, "notes.html").toPath(), notes.getBytes(StandardCharsets.UTF_8));
    return notes;
  }

  @Test
  public void newerComponentIsDownloadedAndHandedOnWithItsVersion() throws Exception {
    // The version arguments are plugin 1.0.0 and core 2.3.4, each below the service's latest
    // versions of 1.1.0 and 2.4.0.
    FileUpdate update = (FileUpdate) IntelliJUpdateFinder.createIntelliJUpdateFinder(_bridge, "1.0.0", "2.3.4")
        .findComponentsUpdate();

    assertEquals("2.4.0", update.getUpdateVersion());
    // The download goes into a .download_temp folder, and its bytes match core.zip exactly.
    assertEquals(".download_temp", update.getUpdateFile().getParentFile().getName());
    assertArrayEquals(Files.readAllBytes(new File(_downloads, "core.zip").toPath()),
        Files.readAllBytes(update.getUpdateFile().toPath()));
    // Already at the latest version: no update.
    assertNull(IntelliJUpdateFinder.createIntelliJUpdateFinder(_bridge, "1.0.0", "2.4.0").findComponentsUpdate());
  }

  @Test
  public void downloadThatIsNoZipIsRefusedAndDeleted() throws Exception {
    // The plugin's 1.1.0 is newer than 1.0.0, but its file is not a zip, so no update comes back.
    assertNull(IntelliJUpdateFinder.createIntelliJUpdateFinder(_bridge, "1.0.0", "2.3.4").findBootstrapperUpdate());
    // The refused download must be gone from .download_temp beside the release notes folder.
    assertFalse(new File(_ide.getReleaseNotesManager().getReleaseNotesDir().getParentFile(),
        ".download_temp/com.crashlytics.tools.intellij.plugin_1.1.0.zip").exists());
  }

  @Test
  public void stagedReleaseNotesRaiseAndClearTheUpdateFlag() throws Exception {
    ReleaseNotesManager manager = _ide.getReleaseNotesManager();
    // Cleared first, since setup or another test may already have staged notes.
    manager.getKitAndPluginReleaseNotes().clearUpdate();
    assertFalse(manager.hasReleaseNotesUpdate());
    final List<String> events = new ArrayList<String>();
    manager.addReleaseNotesListener(new ReleaseNotesListener() {
      public void releaseNotesUpdated(StageableReleaseNotes notes) {
        events.add("updated");
      }

      public void releaseNotesCleared(StageableReleaseNotes notes) {
        events.add("cleared");
      }
    });
    String notes = writeReleaseNotes();

    // Downloading and committing new notes raises the update flag and fires updated.
    manager.downloadPluginReleaseNotes().get().commit();
    assertTrue(manager.hasReleaseNotesUpdate());
    assertTrue(FileUtils.streamToString(manager.getKitAndPluginReleaseNotes().getInput()).contains(notes));
    // The same notes again are no update.
    manager.downloadPluginReleaseNotes().get().commit();
    // The second commit of identical notes fires nothing, as the expected event list shows;
    // clearing then fires cleared once.
    manager.getKitAndPluginReleaseNotes().clearUpdate();

    assertFalse(manager.hasReleaseNotesUpdate());
    assertEquals("[updated, cleared]", events.toString());
  }

  @Test
  public void installIntentShowsOneNotificationWhoseLinkInstallsTheKit() throws Exception {
    final List<Kit> installed = new ArrayList<Kit>();
    CrashlyticsBridgeImpl.InstallKitHandler handler = new CrashlyticsBridgeImpl.InstallKitHandler() {
      public void installKit(Kit kit) {
        installed.add(kit);
      }
    };
    // The intent is present, so this worker's result holds it.
    DisplayKitInstallNotificationWorker first = new DisplayKitInstallNotificationWorker(_ide, null, handler);
    first.execute();
    assertTrue(first.get().isPresent());
    // The intent was deleted: a second check finds none.
    DisplayKitInstallNotificationWorker second = new DisplayKitInstallNotificationWorker(_ide, null, handler);
    second.execute();
    assertFalse(second.get().isPresent());

    // done() and the notification's window follow on the event thread.
    final List<JDialog> shown = new ArrayList<JDialog>();
    // Polls up to 100 times at 100 ms, about ten seconds, collecting visible dialogs with the
    // notification's title on the event thread.
    for (int i = 0; i < 100 && shown.isEmpty(); i++) {
      Thread.sleep(100);
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isVisible()
                && "INFORMATION: Fabric".equals(((JDialog) window).getTitle())) {
              shown.add((JDialog) window);
            }
          }
        }
      });
    }
    // Exactly one dialog is shown: the second worker found no intent and showed none.
    assertEquals(1, shown.size());

    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // Activating a hyperlink in the message, here with description #, hands the kit from the
        // intent to the handler.
        JEditorPane text = find(shown.get(0), JEditorPane.class);
        text.fireHyperlinkUpdate(new HyperlinkEvent(text, HyperlinkEvent.EventType.ACTIVATED, null, "#"));
      }
    });
    assertEquals(1, installed.size());
    assertEquals(ANSWERS, installed.get(0).getPackageName());
  }

  /**
   * Depth-first search that returns the first component of the type, or null if there is none.
   */
  private static <T> T find(Container container, Class<T> type) {
    for (Component component : container.getComponents()) {
      if (type.isInstance(component)) {
        return type.cast(component);
      }
      if (component instanceof Container) {
        T found = find((Container) component, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
