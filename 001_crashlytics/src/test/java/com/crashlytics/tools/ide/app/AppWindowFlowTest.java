/*
 * Runs the plugin's tool window through whole page flows on an Android project written to a
 * temporary folder, against a local web service that serves the accounts, apps, kits and terms in
 * DATA. Tests act on Swing components through onEdt, then poll with waitFor until the window's
 * current page or a component reaches the expected state, rather than assuming a click changes the
 * page at once. waitForPageAfter advances only when the window shows a different page object.
 * walkSelectionsTo answers any project and organization pages met on the way to a target page.
 * Effects of an install are checked by reading back build.gradle, a manifest or
 * crashlytics.properties.
 */
package com.crashlytics.tools.ide.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.stubs.webservice.WebService;
import com.crashlytics.swing.PageButton;
import com.crashlytics.swing.issues.IssueSelectionTable;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.ide.IdeProject;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tool window's pages as the window joins them through AppPageController and
 * StateResolvingController, on an Android project, against the web service stand-in. Needs a
 * display (xvfb-run).
 */
public class AppWindowFlowTest extends ToolWindowTestBase {

  /**
   * One user belongs to two organizations: acme, with the app Notes and its issue "Crash on
   * start", and side, with the app Game and its issue "Crash in level". The tests rely on these
   * app names and issue titles, on the Crashlytics kit's single feature with its single tutorial
   * step, and on the Twitter kit's account keys consumerKey and consumerSecret.
   */
  private static final String DATA = "{\"users\":[{\"email\":\"dev@example.com\",\"password\":\"secret\","
      + "\"name\":\"Dev\",\"organizations\":[\"acme\",\"side\"]}],"
      + "\"organizations\":["
      + "{\"id\":\"acme\",\"name\":\"Acme\",\"api_key\":\"0a918f69e8dfe1adb6cd158cce426575af596f5a\","
      + "\"build_secret\":\"acme-secret\",\"apps\":[{\"id\":\"a1\",\"name\":\"Notes\","
      + "\"bundle_identifier\":\"com.example.notes\",\"platform\":\"android\",\"kit_identifiers\":[\"crashlytics\"],"
      + "\"issues\":[{\"event_type\":\"fatal\",\"display_id\":1,\"title\":\"Crash on start\",\"build\":\"1.3\","
      + "\"version\":4,\"impact_level\":4}]}]},"
      + "{\"id\":\"side\",\"name\":\"Side\",\"api_key\":\"89abcdef0123456789abcdef0123456789abcdef\",\"apps\":["
      + "{\"id\":\"s1\",\"name\":\"Game\",\"bundle_identifier\":\"com.example.game\",\"platform\":\"android\","
      + "\"issues\":[{\"event_type\":\"fatal\",\"display_id\":7,\"title\":\"Crash in level\",\"build\":\"2.0\","
      + "\"version\":9,\"impact_level\":3}]}]}],"
      + "\"kits\":[{\"identifier\":\"com.crashlytics.sdk.android.crashlytics\",\"latest_release_identifier\":\"2.6.8\","
      + "\"name\":\"Crashlytics\",\"description\":\"Crash reporting.\",\"versions\":{\"2.6.8\":["
      + "{\"name\":\"Log caught exceptions\",\"description\":\"Report non-fatal exceptions.\",\"steps\":["
      + "{\"default_language\":\"java\",\"languages\":{\"java\":{\"html\":\"<p>Pass the exception to logException.</p>\","
      + "\"snippets\":[\"Crashlytics.logException(e);\"]}}}]}]}},"
      + "{\"identifier\":\"com.twitter.sdk.android.twitter\",\"latest_release_identifier\":\"2.3.2\",\"name\":\"Twitter\","
      + "\"description\":\"Tweets.\",\"versions\":{\"2.3.2\":[]},"
      + "\"account_keys\":{\"primary\":[\"consumerKey\",\"consumerSecret\"]}}],"
      + "\"terms\":[{\"key\":\"fabric\",\"effective_at\":1420070400,\"html\":\"<p>Terms.</p>\"},"
      + "{\"key\":\"twitter\",\"effective_at\":1420070400,\"html\":\"<p>Twitter terms.</p>\"}],"
      + "\"software\":[]}";

  /**
   * Holds the service's data file, the project and the plugin directory; the JUnit rule deletes it
   * after each test.
   */
  @Rule
  public TemporaryFolder _temp = new TemporaryFolder();

  private WebService _service;
  private Project _project;
  /**
   * Root of the written project, used to read back the files that installs change.
   */
  private File _projectDir;

  @Before
  public void start() throws Exception {
    // The service loads its accounts from this file, so it must be written before start.
    File data = _temp.newFile("data.json");
    Files.write(data.toPath(), DATA.getBytes(StandardCharsets.UTF_8));
    _service = WebService.start(data, 0);
    final RestfulWebApi api = new RestfulWebApi(_service.getUrl());
    // Installs the API as the one DeveloperTools hands out, which the Ctrl+L test reads back
    // through getWebApi.
    DeveloperTools.setWebApi(api);
    // Logging out first leaves no current user, so the window opens on power on and then login;
    // the power-on test depends on this.
    api.logout();

    _projectDir = createAndroidProject(_temp.newFolder("notes"));
    _project = ProjectManager.getInstance().loadProject(_projectDir.getPath());
    final File pluginDir = _temp.newFolder("plugin");
    // The project is opened and the window built on the event thread, as Swing requires for
    // creating components.
    onEdt(new Callable<Void>() {
      @Override
      public Void call() {
        ProjectManager.getInstance().openProject(_project);
        createWindow(api, _service.getUrl(), pluginDir);
        return null;
      }
    });
  }

  @After
  public void stop() throws Exception {
    // Swing disposal runs on the event thread; the service is stopped last, off that thread, once
    // nothing shown is left to call it.
    onEdt(new Callable<Void>() {
      @Override
      public Void call() {
        _frame.dispose();
        _appWindow.dispose();
        ProjectManager.getInstance().closeProject(_project);
        return null;
      }
    });
    _service.stop();
  }

  @Test
  public void powerOnWithoutUserLeadsToLogin() throws Exception {
    // With no user logged in, pressing power must lead straight to the login page.
    PowerOnPage powerOn = waitForPage(PowerOnPage.class);
    powerOn.pressPower();
    waitForPage(LoginPage.class);
  }

  @Test
  public void loginLeadsPastProjectAndOrganizationToKitsOrShowsInvalidLogin() throws Exception {
    final LoginPage login = powerOnToLogin();
    logIn(login, "dev@example.com", "wrong");
    // The invalid-login label is found by the text of its resource, and the test then checks that
    // the page has not changed.
    waitFor("invalid-login text", new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return !find(login, JLabel.class, TextResource.LoginPage_invalid).isEmpty();
      }
    });
    assertEquals(login, _appWindow.getCurrentPage());

    // logIn sets both fields again, so the wrong password entered before has no effect on this
    // attempt.
    logIn(login, "dev@example.com", "secret");
    loginToKitSelection(login);
  }

  @Test
  public void installingCrashReportingKitWalksTermsOnboardingAndValidationToDetails() throws Exception {
    // With a null text, clickButtonIn clicks the first button in the kit's detail panel, which is
    // its status button.
    final KitDetailPage details = openKit(loginToKitSelection(null), "Crashlytics");
    // The kit's status button asks for the install.
    clickButtonIn(find(details, com.crashlytics.swing.KitDetailPanel.class, null).get(0), null);

    List<String> walked = new ArrayList<String>();
    AppPage page = details;
    // Walks whatever pages the install shows until a kit detail page comes back, recording each
    // page's class for the assertions below.
    while (true) {
      final AppPage current = waitForPageAfter(page);
      walked.add(current.getClass().getSimpleName());
      if (current instanceof KitDetailPage) {
        break;
      }
      // The terms page is advanced by calling onClickNext rather than by pressing its Next button.
      if (current instanceof TermsOfServicePage) {
        onEdt(new Callable<Void>() {
          @Override
          public Void call() {
            ((TermsOfServicePage) current).onClickNext();
            return null;
          }
        });
      } else if (!(current instanceof ValidationPage)) {
        clickNextOnceEnabled(current);
      }
      page = current;
    }
    assertTrue(walked.toString(), walked.contains("TermsOfServicePage"));
    assertTrue(walked.toString(), walked.contains("OnboardPage"));
    assertTrue(walked.toString(), walked.contains("ValidationPage"));
    // The kit detail page shown at the end is a different object from the one the install started
    // from.
    assertNotSame(details, _appWindow.getCurrentPage());
    // The install must have written a crashlytics entry into the app module's Gradle file.
    String gradle = new String(Files.readAllBytes(new File(_projectDir, "app/build.gradle").toPath()), StandardCharsets.UTF_8);
    assertTrue(gradle, gradle.contains("crashlytics"));
  }

  /**
   * A module the IDE builds, not Gradle, can't take the kit's AAR: the warning shows, wrapped, and
   * leads on to the onboarding page for that module or back.
   */
  @Test
  public void aarWarningForAnIdeBuiltModuleLeadsToItsOnboardingOrBack() throws Exception {
    // Builds a second module, legacy, laid out for the IDE's own build: its .iml loses /src/main,
    // so its manifest, res and assets sit directly under legacy/.
    copyToLegacyModule("app/app.iml", "legacy.iml");
    copyToLegacyModule("app/src/main/AndroidManifest.xml", "AndroidManifest.xml");
    copyToLegacyModule("app/src/main/java/com/example/notes/MainActivity.java", "src/com/example/legacy/MainActivity.java");
    // The rewritten facet points at legacy/res and legacy/assets, so both folders are created
    // here, since no file is copied into them.
    new File(_projectDir, "legacy/res").mkdirs();
    new File(_projectDir, "legacy/assets").mkdirs();
    // Refreshing makes the module manager list the new module before the project selection page
    // asks for one.
    ModuleManager.getInstance(_project).refreshModules();

    // Passing "legacy" makes the project selection page select that module instead of app.
    KitDetailPage details = openKit(loginToKitSelection(null, "legacy"), "Crashlytics");
    clickButtonIn(find(details, com.crashlytics.swing.KitDetailPanel.class, null).get(0), null);
    final TermsOfServicePage terms = waitForPage(TermsOfServicePage.class);
    onEdt(new Callable<Void>() {
      @Override
      public Void call() {
        terms.onClickNext();
        return null;
      }
    });
    AarSupportWarningPage warning = waitForPage(AarSupportWarningPage.class);
    waitForWrappedText(warning, "AAR");
    click(warning.getBackButton());
    // Back from the warning returns to the very same detail page object.
    assertSame(details, waitForPageAfter(warning));

    // The terms are accepted now: the warning follows the install at once.
    clickButtonIn(find(details, com.crashlytics.swing.KitDetailPanel.class, null).get(0), null);
    warning = waitForPage(AarSupportWarningPage.class);
    click(warning.getNextButton());
    // The install is only done once the onboarding writes the com.crashlytics.ApiKey entry into
    // legacy/AndroidManifest.xml.
    clickNextOnceEnabled(waitForPage(OnboardPage.class));
    waitFor("the API key in the module's manifest", new Callable<Boolean>() {
      @Override
      public Boolean call() throws IOException {
        return new String(Files.readAllBytes(new File(_projectDir, "legacy/AndroidManifest.xml").toPath()),
            StandardCharsets.UTF_8).contains("com.crashlytics.ApiKey");
      }
    });
  }

  @Test
  public void ctrlLLogsOutToLoginAndLoggingInAgainLeadsToKits() throws Exception {
    loginToKitSelection(null);
    // What the tool window's Ctrl+L key dispatcher calls.
    _appWindow.forceLogout();

    LoginPage login = waitForPage(LoginPage.class);
    assertNull(DeveloperTools.getWebApi().getCurrentUser());
    // Nothing saved is left for the next start either.
    assertNull(new RestfulWebApi(_service.getUrl()).getCurrentUser());
    logIn(login, "dev@example.com", "secret");
    loginToKitSelection(login);
  }

  @Test
  public void kitDetailsListTheKitsFeaturesAndAFeatureShowsItsTutorialStep() throws Exception {
    KitDetailPage details = openKit(loginToKitSelection(null), "Crashlytics");
    // The call-to-action button is located by its resource text and opens the feature page.
    clickButtonIn(details, TextResource.KitFeatureSelectionPanel_callToAction);

    final KitFeaturePage feature = waitForPage(KitFeaturePage.class);
    // The step counter reads "1/1" because the kit's one feature in DATA has exactly one step.
    assertEquals(1, find(feature, JLabel.class, "1/1").size());
    // The step's HTML comes from DATA; its text is looked for in every editor pane of the page.
    waitFor("the step's text", new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        for (JEditorPane pane : find(feature, JEditorPane.class, null)) {
          if (pane.getDocument().getText(0, pane.getDocument().getLength()).contains("Pass the exception to logException.")) {
            return true;
          }
        }
        return false;
      }
    });
  }

  /**
   * Creating the account installs its keys in the project; once the organization has one, a
   * second install asks for the existing keys.
   */
  @Test
  public void twitterAccountIsProvisionedOnInstallAndAnExistingOneAsksForItsKeys() throws Exception {
    KitDetailPage details = openKit(loginToKitSelection(null), "Twitter");
    clickButtonIn(find(details, com.crashlytics.swing.KitDetailPanel.class, null).get(0), null);
    AccountProvisioningPage provisioning = waitForPage(AccountProvisioningPage.class);
    // The provisioning page shows the logged-in user's email, wrapped to fit the window.
    waitForWrappedText(provisioning, "dev@example.com");
    clickButtonIn(provisioning, TextResource.AccountProvisioningPage_createAccountButton);

    // The first install creates the account, so the page after provisioning must not ask for
    // existing keys.
    final AppPage next = waitForPageAfter(provisioning);
    assertFalse(next.getId(), next instanceof ExistingAccountDetailsPage);
    String properties = new String(Files.readAllBytes(new File(_projectDir, "app/crashlytics.properties").toPath()),
        StandardCharsets.UTF_8);
    // The keys written into the app module's properties start with the kit's account key names
    // followed by an underscore.
    assertTrue(properties, properties.contains("twitterConsumerKey=consumerKey_"));
    assertTrue(properties, properties.contains("twitterConsumerSecret=consumerSecret_"));

    // Back to the kit detail page and installing again: the organization now has an account, so
    // provisioning leads to the existing-keys page.
    click(next.getBackButton());
    clickButtonIn(find(waitForPage(KitDetailPage.class), com.crashlytics.swing.KitDetailPanel.class, null).get(0), null);
    clickButtonIn(waitForPage(AccountProvisioningPage.class), TextResource.AccountProvisioningPage_createAccountButton);
    waitForPage(ExistingAccountDetailsPage.class);
  }

  /**
   * The launcher shows the shell on the install flow of the kit it is given.
   */
  @Test
  public void launcherInstallingTwitterShowsItsAccountProvisioning() throws Exception {
    KitSelectionPage kits = loginToKitSelection(null);
    onEdt(new Callable<Void>() {
      @Override
      public Void call() {
        // A widget whose methods do nothing, anchored at the origin, is enough for the launcher to
        // start the Twitter install in the frame.
        Launcher.createLauncher(_appWindow.getIde(), new LaunchWidget() {
          public void onWindowShown(AppWindow window) {}
          public void onWindowHidden(AppWindow window) {}
          public void onWindowUninstalled(AppWindow window) {}
          public Point getAnchorLocation() { return new Point(0, 0); }
          public void setEnabled(boolean enabled) {}
          public void setUseNewReleaseNotesAvailableIcon(boolean available) {}
        }, _appWindow).installKit(_frame, OnboardingConstants.TWITTER_KIT);
        return null;
      }
    });
    // From kit selection, the launcher's flow must pass only project and organization pages before
    // account provisioning; any other page fails the test.
    walkSelectionsTo(AccountProvisioningPage.class, kits, null);
  }

  @Test
  public void choosingAnotherAppInTheSelectorListsItsIssues() throws Exception {
    AppPage page = loginToKitSelection(null);
    // Back from kit selection, past the pages that led to it, to the issues page, which opens
    // without an app, on the app selector.
    while (!(page instanceof IssuesPage)) {
      final AppPage current = page;
      click(current.getBackButton());
      page = waitForPageAfter(current);
    }
    final IssuesPage issues = (IssuesPage) page;
    // Choosing Notes must list only its issue, "Crash on start", and not Game's.
    chooseApp(issues, "Notes");
    waitForIssues(issues, "Crash on start", "Crash in level");

    // The switch-app arrow leads the page's top row; it is enabled once the selector has gone.
    waitFor("the switch-app arrow", new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // The switch-app arrow is taken to be the page's first button; clicking it brings the app
        // selector back.
        JButton switchApp = find(issues, JButton.class, null).get(0);
        if (switchApp.isEnabled()) {
          switchApp.doClick();
          return true;
        }
        return false;
      }
    });
    // After the switch the rows must show Game's issue and no longer Notes'.
    chooseApp(issues, "Game");
    waitForIssues(issues, "Crash in level", "Crash on start");
  }

  /**
   * Notes marked as an update while the window was hidden show when it is shown again: the
   * built-in notes, since none were downloaded.
   */
  @Test
  public void pendingReleaseNotesShowWhenTheWindowShowsLeadToLicensesAndAreClearedOnOk() throws Exception {
    final PowerOnPage powerOn = waitForPage(PowerOnPage.class);
    onEdt(new Callable<Void>() {
      @Override
      public Void call() {
        // Hiding, marking the update and showing again run in one event-thread call, so the window
        // sees the flag only as it is shown.
        _appWindow.hide();
        _appWindow.getIde().getReleaseNotesManager().setHasReleaseNotesUpdate(true);
        _appWindow.show();
        return null;
      }
    });
    final ReleaseNotesPage notes = waitForPage(ReleaseNotesPage.class);
    // The text shown is the built-in release notes, since none were downloaded.
    assertTrue(textOfPane(notes).contains("The plugin opens in a tool window at the side of the IDE."));

    onEdt(new Callable<Void>() {
      @Override
      public Void call() {
        // The licenses button draws its own text, beside the OK button.
        for (PageButton button : find(notes, PageButton.class, null)) {
          if (button != notes.getOkButton()) {
            button.doClick();
          }
        }
        return null;
      }
    });
    final LicensesPage licenses = waitForPage(LicensesPage.class);
    // The licenses text shown must match the THIRD-PARTY-LICENSES resource on the classpath,
    // compared after trimming both ends.
    String expected = new String(AppWindowFlowTest.class.getResourceAsStream("/THIRD-PARTY-LICENSES").readAllBytes(),
        StandardCharsets.UTF_8);
    assertEquals(expected.trim(), textOfPane(licenses).trim());

    click(licenses.getBackButton());
    waitForPage(ReleaseNotesPage.class);
    // OK returns to the same power-on page object and clears the update flag in the release notes
    // manager.
    click(notes.getOkButton());
    assertEquals(powerOn, waitForPageAfter(notes));
    assertFalse(_appWindow.getIde().getReleaseNotesManager().hasReleaseNotesUpdate());
  }

  private LoginPage powerOnToLogin() throws Exception {
    waitForPage(PowerOnPage.class).pressPower();
    return waitForPage(LoginPage.class);
  }

  /**
   * Logs in (unless login is null, then from power on), chooses the project and organization
   * where the flow asks for them, and returns the kit selection page.
   */
  private KitSelectionPage loginToKitSelection(LoginPage login) throws Exception {
    return loginToKitSelection(login, null);
  }

  /**
   * As loginToKitSelection(login), choosing the module of that name when the project is asked for.
   */
  private KitSelectionPage loginToKitSelection(LoginPage login, final String module) throws Exception {
    // With no login page given, the flow starts from power on and logs in with the user from DATA.
    if (login == null) {
      login = powerOnToLogin();
      logIn(login, "dev@example.com", "secret");
    }
    return walkSelectionsTo(KitSelectionPage.class, login, module);
  }

  /**
   * From the page on, chooses the project (the module of that name, if given) and organization
   * where the flow asks for them, and returns the page of the type.
   */
  private <T extends AppPage> T walkSelectionsTo(Class<T> type, AppPage page, final String module) throws Exception {
    // Each turn waits for a page different from the last one, so a page that stays put stalls the
    // wait instead of being answered twice.
    while (true) {
      final AppPage current = waitForPageAfter(page);
      if (type.isInstance(current)) {
        return type.cast(current);
      }
      if (current instanceof ProjectSelectionPage || current instanceof OrgSelectionPage) {
        waitFor("a selection on " + current.getId(), new Callable<Boolean>() {
          @Override
          public Boolean call() {
            // When a module name is given, its row is selected on every poll; without one, or if
            // no row has that name, the wait lasts until the page holds a selection of its own.
            if (current instanceof ProjectSelectionPage && module != null) {
              ProjectSelectionTable table = find(current, ProjectSelectionTable.class, null).get(0);
              for (int row = 0; row < table.getRowCount(); row++) {
                if (module.equals(((IdeProject) table.getValueAt(row, 0)).getName())) {
                  table.setRowSelectionInterval(row, row);
                }
              }
            }
            // Next is clicked only once the page has a selected project or organization.
            return current instanceof ProjectSelectionPage
                ? find(current, ProjectSelectionTable.class, null).get(0).getSelected() != null
                : ((OrgSelectionPage) current).getSelectedOrg() != null;
          }
        });
        click(current.getNextButton());
      } else {
        // Any page other than the target and the two selection pages ends the test, naming the
        // page that came up.
        fail("Unexpected page before " + type.getSimpleName() + ": " + current.getId());
      }
      page = current;
    }
  }

  private void logIn(final LoginPage login, final String email, final String password) throws Exception {
    onEdt(new Callable<Void>() {
      @Override
      public Void call() {
        // Relies on find returning the email field before the password field; the form is
        // submitted directly, not through a button.
        List<JTextField> fields = find(login, JTextField.class, null);
        fields.get(0).setText(email);
        fields.get(1).setText(password);
        find(login, com.crashlytics.swing.LoginForm.class, null).get(0).submitForm();
        return null;
      }
    });
  }

  private void clickButtonIn(final Container container, final String text) throws Exception {
    // The callable returns null while no button matches; a null text matches any button, so the
    // first button in the container is clicked.
    final JButton button = waitFor("button " + text, new Callable<JButton>() {
      @Override
      public JButton call() {
        List<JButton> buttons = find(container, JButton.class, text);
        return buttons.isEmpty() ? null : buttons.get(0);
      }
    });
    click(button);
  }

  private static void clickNextOnceEnabled(final AppPage page) throws Exception {
    waitFor("next enabled on " + page.getId(), new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // Next may start disabled while the page is still busy, so it is only clicked once
        // enabled.
        return page.getNextButton().isEnabled();
      }
    });
    click(page.getNextButton());
  }

  private static void click(final JButton button) throws Exception {
    onEdt(new Callable<Void>() {
      @Override
      public Void call() {
        // doClick runs on the event thread so the button's listeners fire there, as they would for
        // a real click.
        button.doClick();
        return null;
      }
    });
  }

  private KitDetailPage openKit(final KitSelectionPage kits, final String name) throws Exception {
    // Rows report DETECTING until the kit's status in the project is known; a row is only acted on
    // after that.
    final KitSelectionRow row = waitFor("kit statuses", new Callable<KitSelectionRow>() {
      @Override
      public KitSelectionRow call() {
        for (KitSelectionRow candidate : find(kits, KitSelectionRow.class, null)) {
          if (name.equals(candidate.getKit().getPrettyName()) && candidate.getStatus() != KitStatus.DETECTING) {
            return candidate;
          }
        }
        return null;
      }
    });
    onEdt(new Callable<Void>() {
      @Override
      public Void call() {
        // The kit action is invoked on the page with the row and its kit, as the row's own button
        // would.
        kits.onKitAction(row, row.getKit());
        return null;
      }
    });
    return waitForPage(KitDetailPage.class);
  }

  /**
   * Selects the app's row in the page's app selector, as a click does.
   */
  private void chooseApp(final IssuesPage issues, final String name) throws Exception {
    waitFor("app " + name + " in the selector", new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // Selector rows mix apps with other elements, so only AppElement rows are compared by app
        // name; selection happens on the first match across all selector tables.
        for (AppOrgTable table : find(issues, AppOrgTable.class, null)) {
          for (int row = 0; row < table.getRowCount(); row++) {
            Object element = table.getValueAt(row, 0);
            if (element instanceof AppOrgTable.AppElement && name.equals(((AppOrgTable.AppElement) element).getApp().getName())) {
              table.setRowSelectionInterval(row, row);
              return true;
            }
          }
        }
        return false;
      }
    });
  }

  /**
   * Waits until the page's issue rows, as drawn, show the one title and not the other.
   */
  private void waitForIssues(final IssuesPage issues, final String shown, final String gone) throws Exception {
    waitFor("issue " + shown, new Callable<Boolean>() {
      @Override
      public Boolean call() {
        List<String> texts = new ArrayList<String>();
        for (IssueSelectionTable table : find(issues, IssueSelectionTable.class, null)) {
          for (int row = 0; row < table.getRowCount(); row++) {
            // Each row is rendered the way the table draws it, and the texts of the labels in that
            // rendered component are collected. Example: after choosing Notes, the texts hold
            // "Crash on start" and not "Crash in level", so the wait ends.
            Component drawn = table.prepareRenderer(table.getCellRenderer(row, 0), row, 0);
            for (JLabel label : find((Container) drawn, JLabel.class, null)) {
              texts.add(label.getText());
            }
          }
        }
        return texts.contains(shown) && !texts.contains(gone);
      }
    });
  }

  /**
   * Waits until the page's label with the text shows within the tool window's width, on more
   * than one line, with the page's Back button in view.
   */
  private void waitForWrappedText(final AppPage page, final String text) throws Exception {
    waitFor("the wrapped text on " + page.getId(), new Callable<Boolean>() {
      @Override
      public Boolean call() {
        // Only the first label containing the text is judged; the wait goes on until it fits.
        for (JLabel label : find(page, JLabel.class, null)) {
          if (label.getText() != null && label.getText().contains(text)) {
            // The label's bounds are converted into the content pane's coordinates so they can be
            // compared with the pane's width.
            Rectangle bounds = SwingUtilities.convertRectangle(label.getParent(), label.getBounds(), _frame.getContentPane());
            // A height above twice the font size means more than one line: with a 12-point font
            // the label must be taller than 24 pixels.
            return bounds.x >= 0 && bounds.x + bounds.width <= _frame.getContentPane().getWidth()
                && bounds.height > 2 * label.getFont().getSize() && page.getBackButton().isShowing();
          }
        }
        return false;
      }
    });
  }

  private static String textOfPane(final Container page) throws Exception {
    return onEdt(new Callable<String>() {
      @Override
      public String call() throws Exception {
        // Reads the whole document of the page's first editor pane, on the event thread.
        JEditorPane pane = find(page, JEditorPane.class, null).get(0);
        return pane.getDocument().getText(0, pane.getDocument().getLength());
      }
    });
  }

  private AppPage waitForPageAfter(final AppPage previous) throws Exception {
    return waitFor("the page after " + previous.getId(), new Callable<AppPage>() {
      @Override
      public AppPage call() {
        // Compares by identity: a new instance of the same page class counts as the next page.
        AppPage page = _appWindow.getCurrentPage();
        return page != previous ? page : null;
      }
    });
  }

  /**
   * A Gradle Android app module, com.example.notes, with a launcher activity.
   */
  private static File createAndroidProject(File root) throws IOException {
    // The facet options place the manifest, res and assets under /src/main, the Gradle layout;
    // copyToLegacyModule removes that prefix for the legacy module.
    write(new File(root, "app/app.iml"), "<module type=\"JAVA_MODULE\" version=\"4\">\n"
        + "  <component name=\"FacetManager\">\n    <facet type=\"android\" name=\"Android\">\n      <configuration>\n"
        + "        <option name=\"MANIFEST_FILE_RELATIVE_PATH\" value=\"/src/main/AndroidManifest.xml\" />\n"
        + "        <option name=\"RES_FOLDER_RELATIVE_PATH\" value=\"/src/main/res\" />\n"
        + "        <option name=\"ASSETS_FOLDER_RELATIVE_PATH\" value=\"/src/main/assets\" />\n"
        + "      </configuration>\n    </facet>\n  </component>\n"
        + "  <component name=\"NewModuleRootManager\">\n    <content url=\"file://$MODULE_DIR$\" />\n  </component>\n"
        + "</module>\n");
    write(new File(root, "build.gradle"), "buildscript {\n    repositories {\n        jcenter()\n    }\n"
        + "    dependencies {\n        classpath 'com.android.tools.build:gradle:2.2.0'\n    }\n}\n");
    // The crashlytics install test reads this file back to find the kit it added.
    write(new File(root, "app/build.gradle"), "apply plugin: 'com.android.application'\n\n"
        + "android {\n    compileSdkVersion 24\n    defaultConfig {\n        applicationId \"com.example.notes\"\n    }\n}\n\n"
        + "dependencies {\n    compile 'com.android.support:appcompat-v7:24.2.1'\n}\n");
    write(new File(root, "app/src/main/AndroidManifest.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n    package=\"com.example.notes\">\n"
        + "    <application android:label=\"Notes\">\n"
        + "        <activity android:name=\".MainActivity\">\n            <intent-filter>\n"
        + "                <action android:name=\"android.intent.action.MAIN\" />\n"
        + "                <category android:name=\"android.intent.category.LAUNCHER\" />\n"
        + "            </intent-filter>\n        </activity>\n    </application>\n</manifest>\n");
    write(new File(root, "app/src/main/res/values/strings.xml"), "<resources>\n    <string name=\"app_name\">Notes</string>\n</resources>\n");
    // The assets folder holds no file, so it is created explicitly to match the facet's assets
    // path.
    new File(root, "app/src/main/assets").mkdirs();
    write(new File(root, "app/src/main/java/com/example/notes/MainActivity.java"), "package com.example.notes;\n\n"
        + "import android.app.Activity;\nimport android.os.Bundle;\n\n"
        + "public class MainActivity extends Activity {\n    @Override\n"
        + "    protected void onCreate(Bundle savedInstanceState) {\n        super.onCreate(savedInstanceState);\n    }\n}\n");
    return root;
  }

  /**
   * Copies a file of the app module into the module "legacy", laid out as the IDE's own build
   * expects (no src/main), with the package com.example.legacy.
   */
  private void copyToLegacyModule(String from, String to) throws IOException {
    String text = new String(Files.readAllBytes(new File(_projectDir, from).toPath()), StandardCharsets.UTF_8);
    // Both replacements apply to the whole text. Example:
    // "value=\"/src/main/AndroidManifest.xml\"" becomes "value=\"/AndroidManifest.xml\"", and
    // "package com.example.notes;" becomes "package com.example.legacy;"; the capitalised "Notes"
    // label is left as is.
    write(new File(_projectDir, "legacy/" + to), text.replace("/src/main", "").replace("notes", "legacy"));
  }

  private static void write(File file, String text) throws IOException {
    // Parent folders are created first so nested paths such as app/src/main/res/values can be
    // written in one call.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
