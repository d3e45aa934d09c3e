/*
 * Drives the issues and beta controllers against a local WebService loaded from the JSON in DATA.
 * The controllers' callbacks are recorded by listener implementations, and for distribution the
 * real tool window's pages are driven on the Swing thread. Each test gets a fresh service,
 * RestfulWebApi and single-thread executor from start, and stop tears down the executor, window,
 * session and service in that order. startService can run again mid-test to swap the service's
 * data while keeping the first App it fetched. The recorders queue each callback as a string so
 * the test thread can wait for results produced on background threads.
 */
package com.crashlytics.tools.ide.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.crashlytics.api.App;
import com.crashlytics.api.Issue;
import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.User;
import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.stubs.webservice.WebService;
import com.crashlytics.swing.HintedTextField;
import com.crashlytics.swing.issues.Build;
import com.crashlytics.swing.ota.ExpandableDistributionPersonComponent;
import com.crashlytics.swing.ota.ExpandableSelectGroupComponent;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.app.ota.OtaDistributionStatusPage;
import com.crashlytics.tools.ide.app.ota.OtaPeoplePage;
import com.crashlytics.tools.ide.app.ota.OtaReleaseNotesPage;
import com.crashlytics.tools.ide.controller.beta.BetaController;
import com.crashlytics.tools.ide.controller.issues.IssuesController;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The issues page's and beta pages' jobs through the controllers, workers and pages they use,
 * against the web service stand-in. The distribution test builds the tool window, so it needs a
 * display (xvfb-run).
 */
public class IssuesAndBetaTest extends ToolWindowTestBase {

  /**
   * Used both as the organization's api key in DATA and as the key for release lookups in the
   * distribution test, so the two uses must stay equal.
   */
  private static final String KEY = "0a1b2c3d4e5f60718293a4b5c6d7e8f901234567";
  /**
   * Appears in DATA as the app's bundle identifier and in the built APK's properties, and release
   * lookups address the app by it.
   */
  private static final String PACKAGE = "com.example.notes";
  /**
   * The build id the APK carries; the release notes and release lookups reach the distributed
   * release by it together with version 1.3 and code 4.
   */
  private static final String BUILD_ID = "5e7a0c1d-build";
  /**
   * Two issues of build 1.3 (version 4), with the nonfatal listed first; the expected listing
   * shows the crash (impact 4) ahead of the nonfatal (impact 1).
   */
  private static final String ISSUES = "{\"event_type\":\"nonfatal\",\"display_id\":2,\"title\":\"Sync failed\","
      + "\"build\":\"1.3\",\"version\":4,\"impact_level\":1},"
      + "{\"event_type\":\"fatal\",\"display_id\":1,\"title\":\"Crash on start\",\"build\":\"1.3\",\"version\":4,\"impact_level\":4}";
  /**
   * Starts with a comma so the refresh test can append it right after ISSUES inside the JSON array
   * with a plain string replace.
   */
  private static final String NEW_ISSUE = ",{\"event_type\":\"fatal\",\"display_id\":3,\"title\":\"Crash in sync\","
      + "\"build\":\"1.4\",\"version\":5,\"impact_level\":2}";
  /**
   * One user in one organization enrolled for beta distribution, with three testers (the first two
   * in group qa, the third in no group) and one android app holding ISSUES; startService logs in
   * with this user's credentials.
   */
  private static final String DATA = "{\"users\":[{\"email\":\"dev@example.com\",\"password\":\"secret\","
      + "\"name\":\"Dev\",\"organizations\":[\"acme\"]}],"
      + "\"organizations\":[{\"id\":\"acme\",\"name\":\"Acme\",\"api_key\":\"" + KEY + "\",\"build_secret\":\"acme-secret\","
      + "\"enrollments\":{\"beta_distribution\":true},"
      + "\"testers\":[{\"id\":1,\"email\":\"ann@example.com\",\"name\":\"Ann\",\"groups\":[\"qa\"]},"
      + "{\"id\":2,\"email\":\"bob@example.com\",\"name\":\"Bob\",\"groups\":[\"qa\"]},"
      + "{\"id\":3,\"email\":\"cy@example.com\",\"name\":\"Cy\"}],"
      + "\"groups\":[{\"id\":\"qa\",\"name\":\"QA\"}],"
      + "\"apps\":[{\"id\":\"a1\",\"name\":\"Notes\",\"bundle_identifier\":\"" + PACKAGE + "\",\"platform\":\"android\","
      + "\"issues\":[" + ISSUES + "]}]}],"
      + "\"kits\":[],\"terms\":[],\"software\":[]}";

  /**
   * Holds the service data files, the APKs, the keystore and the plugin folder; JUnit creates a
   * new one for each test and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder _temp = new TemporaryFolder();

  private WebService _service;
  private RestfulWebApi _api;
  private App _app;
  private ScheduledExecutorService _executor;

  @Before
  public void start() throws Exception {
    startService(DATA);
    // One thread runs every poll and job the controllers schedule, one after another; the same
    // executor is handed to each controller.
    _executor = Executors.newSingleThreadScheduledExecutor();
  }

  @After
  public void stop() throws Exception {
    // Stopped first so no poll or job still running reaches the service after it stops below.
    _executor.shutdownNow();
    // _appWindow is set only in tests that opened the tool window.
    if (_appWindow != null) {
      // Swing components are disposed on the event thread.
      onEdt(new Callable<Void>() {
        @Override
        public Void call() {
          _frame.dispose();
          _appWindow.dispose();
          return null;
        }
      });
    }
    // The session ends before the service stops, the same order the refresh test uses when it
    // restarts the service.
    _api.logout();
    _service.stop();
  }

  @Test
  public void issuesOfBothKindsAreListedForTheAppAndRefreshed() throws Exception {
    // No page is passed, so results reach the test only through the listeners.
    IssuesController controller = new IssuesController(_executor, null);
    IssueRecorder fatal = new IssueRecorder();
    IssueRecorder nonFatal = new IssueRecorder();
    // Both panes register on the same controller, and, as the expected listing shows, each one
    // receives the app's issues of both kinds.
    controller.onIssuePaneShown(fatal, Issue.EventType.CRASH, _app);
    controller.onIssuePaneShown(nonFatal, Issue.EventType.NONFATAL, _app);

    // Each build renders as name (version id) and each issue as title plus event type, so the
    // service's fatal issues come out as CRASH.
    String listed = "{1.3 (4)=[Crash on start CRASH, Sync failed NONFATAL]}";
    assertEquals(listed, fatal.await(listed));
    assertEquals(listed, nonFatal.await(listed));

    // The service now has a new crash; showing the pane again, as switching apps does, polls at once.
    _api.logout();
    _service.stop();
    startService(DATA.replace(ISSUES, ISSUES + NEW_ISSUE));
    // Only the fatal pane is hidden and shown again; the nonfatal pane stays registered and is not
    // checked again.
    controller.onIssuePaneHidden(fatal, Issue.EventType.CRASH);
    controller.onIssuePaneShown(fatal, Issue.EventType.CRASH, _app);

    // Newest build first, each build's issues by impact.
    String refreshed = "{1.4 (5)=[Crash in sync CRASH], 1.3 (4)=[Crash on start CRASH, Sync failed NONFATAL]}";
    // await skips listings that a poll started before the restart may still deliver.
    assertEquals(refreshed, fatal.await(refreshed));
  }

  @Test
  public void anUnsignedApkIsRefusedWithThePagesMessage() throws Exception {
    BetaRecorder pane = new BetaRecorder();
    // No issues page is given, so an error can only reach the recorder.
    BetaController controller = new BetaController(_executor, null);
    controller.onBetaPaneShown(pane, _app);

    // The unsigned APK is the plain zip with the build properties; keytool and jarsigner are not
    // run.
    controller.onApkSelected(_app, makeApk("unsigned.apk", false));

    // The refusal arrives from the executor thread, so the test waits up to TIMEOUT_MS; a null
    // from poll then fails assertEquals.
    assertEquals(TextResource.IssuesPage_apkUnsigned, pane._errors.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS));
    // Nothing was posted to the service's distributions.
    assertTrue(_service.received("distributions").isEmpty());
  }

  /**
   * The APK drop's path: the beta controller parses it for the issues page, whose people page
   * takes a group, a tester of the organization and a new invitation, and whose release notes
   * page sends invites, notes, testers and the upload; the status page then lists the testers,
   * and one tester's access is turned off from its row.
   */
  @Test
  public void aSignedApkIsDistributedToTestersAGroupAndAnInvitationAndItsStatusListsThem() throws Exception {
    File apk = makeApk("notes.apk", true);
    // The window must exist before the page is built, because the page takes _appWindow.
    openWindow();
    final User user = _api.getCurrentUser();
    final IssuesPage issues = onEdt(new Callable<IssuesPage>() {
      @Override
      public IssuesPage call() {
        // Built and shown on the Swing thread with the shared _app and no IDE project.
        IssuesPage page = IssuesPage.createDistributionPage(_appWindow, Optional.of(_app), Optional.<IdeProject>absent(), user);
        _appWindow.showPage(page, AppPage.AnimationType.CROSS_FADE, AppPage.AnimationDirection.NORMAL);
        return page;
      }
    });
    // This time the controller gets the page, so a parsed APK moves the window on to the people
    // page.
    BetaController controller = new BetaController(_executor, issues);
    controller.onBetaPaneShown(new BetaRecorder(), _app);
    controller.onApkSelected(_app, apk);

    final OtaPeoplePage people = waitForPage(OtaPeoplePage.class);
    // The Next button is enabled and group rows appear only after testers and groups have loaded;
    // the check then returns the first group's checkbox, else null so waitFor keeps polling.
    final JCheckBox group = waitFor("testers and groups loaded", new Callable<JCheckBox>() {
      @Override
      public JCheckBox call() {
        List<ExpandableSelectGroupComponent> groups = find(people, ExpandableSelectGroupComponent.class, null);
        return people.getNextButton().isEnabled() && !groups.isEmpty()
            ? find(groups.get(0), JCheckBox.class, null).get(0) : null;
      }
    });
    onEdt(new Callable<Void>() {
      @Override
      public Void call() {
        // Ticking the qa group covers both grouped testers; the ungrouped tester is entered by
        // address, and an address unknown to the organization ends up invited.
        group.doClick();
        HintedTextField invite = find(people, HintedTextField.class, null).get(0);
        invite.setText("cy@example.com");
        // postActionEvent fires what pressing Enter would, so each typed address is taken before
        // the field is reused.
        invite.postActionEvent();
        invite.setText("dan@example.com");
        invite.postActionEvent();
        people.getNextButton().doClick();
        return null;
      }
    });
    final OtaReleaseNotesPage notes = waitForPage(OtaReleaseNotesPage.class);
    onEdt(new Callable<Void>() {
      @Override
      public Void call() {
        // The typed notes are read back from the service for the same build once the distribution
        // finishes.
        find(notes, JTextArea.class, null).get(0).setText("Fixes sync.");
        notes.getNextButton().doClick();
        return null;
      }
    });

    final OtaDistributionStatusPage status = waitForPage(OtaDistributionStatusPage.class);
    // The four people as the service records them: three notified testers and the new address
    // invited; peopleOnRelease sorts the list, so the service's order does not matter.
    assertEquals(Arrays.asList("ann@example.com notified", "bob@example.com notified", "cy@example.com notified",
        "dan@example.com invited"), peopleOnRelease());
    assertEquals("Fixes sync.", _api.getReleaseNotes(KEY, PACKAGE, BUILD_ID, "1.3", "4").getBody());
    // The whole flow posted exactly one distribution.
    assertEquals(1, _service.received("distributions").size());
    // The status rows load in the background; wait until all four are shown.
    final List<ExpandableDistributionPersonComponent> rows = waitFor("the release's testers",
        new Callable<List<ExpandableDistributionPersonComponent>>() {
          @Override
          public List<ExpandableDistributionPersonComponent> call() {
            List<ExpandableDistributionPersonComponent> rows = find(status, ExpandableDistributionPersonComponent.class, null);
            return rows.size() == 4 ? rows : null;
          }
        });

    onEdt(new Callable<Void>() {
      @Override
      public Void call() {
        // The row is found by a label that shows the ungrouped tester's address, and its access is
        // toggled through permissionToggled with a null argument.
        for (ExpandableDistributionPersonComponent row : rows) {
          if (!find(row, JLabel.class, "cy@example.com").isEmpty()) {
            row.permissionToggled(null);
          }
        }
        return null;
      }
    });
    // The toggle reaches the service in the background, so poll for the disabled status until
    // TIMEOUT_MS; if it never arrives, the assertion below reports the final state.
    long end = System.currentTimeMillis() + TIMEOUT_MS;
    while (!peopleOnRelease().contains("cy@example.com disabled") && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    assertEquals(Arrays.asList("ann@example.com notified", "bob@example.com notified", "cy@example.com disabled",
        "dan@example.com invited"), peopleOnRelease());
  }

  /**
   * Reads the release for BUILD_ID at 1.3 (4) and returns sorted entries, each the person's email,
   * a space, then overallStatus, for example an address followed by notified.
   */
  private List<String> peopleOnRelease() throws Exception {
    List<String> people = new ArrayList<String>();
    for (Person person : _api.getRelease(KEY, PACKAGE, BUILD_ID, "1.3", "4").people) {
      people.add(person.email + " " + person.overallStatus);
    }
    Collections.sort(people);
    return people;
  }

  /**
   * Writes the data to a new temp file, starts a WebService on it, and logs the user in through a
   * new RestfulWebApi that is also set on DeveloperTools, so code reaching the API through
   * DeveloperTools uses this service too.
   */
  private void startService(String data) throws Exception {
    File file = _temp.newFile();
    Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
    _service = WebService.start(file, 0);
    _api = new RestfulWebApi(_service.getUrl());
    DeveloperTools.setWebApi(_api);
    _api.authenticateUser("dev@example.com", "secret");
    // Fetched only on the first start; a restart keeps the same App object the controllers were
    // given.
    if (_app == null) {
      _app = _api.getApps(true).get(0);
    }
  }

  /**
   * The tool window on the IDE binding, as the plugin opens it.
   */
  private void openWindow() throws Exception {
    // The plugin folder is created on the test thread before the window is built on the Swing
    // thread.
    final File pluginDir = _temp.newFolder("plugin");
    onEdt(new Callable<Void>() {
      @Override
      public Void call() {
        createWindow(_api, _service.getUrl(), pluginDir);
        return null;
      }
    });
  }

  /**
   * A zip with the build properties the SDK's build step puts in an APK; signed with a new key by
   * the JDK's keytool and jarsigner when asked.
   */
  private File makeApk(String name, boolean signed) throws Exception {
    File apk = _temp.newFile(name);
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
    // The properties give the app name, package, build id, version 1.3 and code 4, the same values
    // the release lookups use.
    zip.putNextEntry(new ZipEntry("assets/crashlytics-build.properties"));
    zip.write(("app_name=Notes\npackage_name=" + PACKAGE + "\nbuild_id=" + BUILD_ID
        + "\nversion_name=1.3\nversion_code=4\n").getBytes(StandardCharsets.UTF_8));
    zip.putNextEntry(new ZipEntry("classes.dex"));
    zip.write(new byte[] {0x64, 0x65, 0x78, 0x0a});
    zip.close();
    if (signed) {
      // Each test has a new temp folder, so keytool always creates a new keystore rather than
      // adding to an existing one.
      String keystore = new File(_temp.getRoot(), "debug.keystore").getPath();
      run("keytool", "-genkeypair", "-keystore", keystore, "-storepass", "android", "-keypass", "android",
          "-alias", "debug", "-dname", "CN=Debug", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30");
      // jarsigner signs the APK in place with the debug key just generated.
      run("jarsigner", "-keystore", keystore, "-storepass", "android", apk.getPath(), "debug");
    }
    return apk;
  }

  private static void run(String tool, String... args) throws IOException, InterruptedException {
    List<String> command = new ArrayList<String>();
    // The tools are taken from the running JVM's bin folder, so they need no PATH entry.
    command.add(new File(System.getProperty("java.home"), "bin/" + tool).getPath());
    command.addAll(Arrays.asList(args));
    // Error output is merged into standard output, so its text ends up in the failure message.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // All output is read before waitFor so the child process cannot block on a full pipe.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // A nonzero exit code fails the test, and the message shows the tool's name and output.
    assertEquals(tool + ": " + output, 0, process.waitFor());
  }

  /** An issue pane's view of what the controller delivers: titles and kinds by build. */
  private static class IssueRecorder implements IssuesController.IssueListener {
    /**
     * Each delivery is queued as a string, so await can consume it on the test thread.
     */
    private final BlockingQueue<String> _updates = new LinkedBlockingQueue<String>();

    @Override
    public void issuesUpdated(SortedMap<Build, List<Issue>> issuesByBuild) {
      // Walks builds in the map's sorted order, producing for example {1.3 (4)=[Crash on start
      // CRASH, Sync failed NONFATAL]}; a comma and space go before every build but the first.
      StringBuilder text = new StringBuilder("{");
      for (Build build : issuesByBuild.keySet()) {
        List<String> issues = new ArrayList<String>();
        for (Issue issue : issuesByBuild.get(build)) {
          issues.add(issue.getTitle() + " " + issue.getEventType());
        }
        text.append(text.length() > 1 ? ", " : "").append(build.getName()).append(" (").append(build.getVersionId())
            .append(")=").append(issues);
      }
      _updates.add(text.append("}").toString());
    }

    /**
     * The expected listing once it comes, else the last one delivered: polls that started before
     * a pane was shown again may still deliver.
     */
    String await(String expected) throws InterruptedException {
      // A poll that returns null keeps the last listing; the loop ends on a match or at the
      // timeout, and a mismatch then shows up in the caller's assertEquals.
      long end = System.currentTimeMillis() + TIMEOUT_MS;
      String last = null;
      while (!expected.equals(last) && System.currentTimeMillis() < end) {
        String update = _updates.poll(100, TimeUnit.MILLISECONDS);
        last = update == null ? last : update;
      }
      return last;
    }
  }

  /** The beta pane's side of the controller: the errors it would show. */
  private static class BetaRecorder implements BetaController.BetaListener {
    /**
     * Both error callbacks feed this queue; the other two callbacks ignore their input.
     */
    private final BlockingQueue<String> _errors = new LinkedBlockingQueue<String>();

    @Override
    public void setHandlingDropUiState(boolean handling) {
    }

    @Override
    public void distributionsUpdated(Iterable<ReleaseSummary> summary) {
    }

    @Override
    public void showError(Optional<String> message) {
      // An absent message is queued as (none), so it fails the comparison at once instead of
      // timing out.
      _errors.add(message.or("(none)"));
    }

    @Override
    public void showApkError(Throwable error) {
      // String.valueOf gives the throwable's own text, its class and message.
      _errors.add(String.valueOf(error));
    }
  }
}
