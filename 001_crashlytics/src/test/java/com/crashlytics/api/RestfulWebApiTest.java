/*
 * Runs RestfulWebApi against a local WebService that is started from a JSON data file written
 * fresh for each test. Each test logs in and then reads organizations, apps or issues, or drives a
 * beta release, and checks what comes back. Setup order matters: user.home is moved before
 * DeveloperTools is loaded, the service binds a free port, and the API is built on that URL. The
 * API logs out at setup and again at teardown, so a user saved to disk by one test is not picked
 * up by the next.
 */
package com.crashlytics.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.Release;
import com.crashlytics.api.ota.ReleaseNotes;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.stubs.webservice.WebService;
import com.crashlytics.tools.android.DeveloperTools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RestfulWebApi against the web service stand-in, started on a free loopback port.
 */
public class RestfulWebApiTest {

    private static final String EMAIL = "dev@example.com";
    private static final String PASSWORD = "secret";
    private static final String KEY = "acme-key";
    private static final String PACKAGE = "com.example.notes";
    /**
     * Holds one user who belongs to two organizations. The first organization has a build secret,
     * one tester and two apps that share a bundle identifier: one android, one ios. The android
     * app lists its nonfatal issue (display id 2) ahead of its fatal one (display id 1). The
     * second organization has a single android app with no bundle identifier.
     */
    private static final String DATA = "{\"users\":[{\"email\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD
        + "\",\"name\":\"Dev\",\"organizations\":[\"acme\",\"side\"]}],"
        + "\"organizations\":["
        + "{\"id\":\"acme\",\"name\":\"Acme\",\"api_key\":\"" + KEY + "\",\"build_secret\":\"acme-secret\","
        + "\"testers\":[{\"id\":1,\"email\":\"ann@example.com\",\"name\":\"Ann\"}],"
        + "\"apps\":[{\"id\":\"a1\",\"name\":\"Notes\",\"bundle_identifier\":\"" + PACKAGE + "\",\"platform\":\"android\","
        + "\"issues\":[{\"event_type\":\"nonfatal\",\"display_id\":2,\"title\":\"Sync\",\"version\":3,\"impact_level\":1},"
        + "{\"event_type\":\"fatal\",\"display_id\":1,\"title\":\"Crash\",\"version\":3,\"impact_level\":4}]},"
        + "{\"id\":\"a2\",\"name\":\"Notes\",\"bundle_identifier\":\"" + PACKAGE + "\",\"platform\":\"ios\"}]},"
        + "{\"id\":\"side\",\"name\":\"Side\",\"api_key\":\"side-key\","
        + "\"apps\":[{\"id\":\"a3\",\"name\":\"Game\",\"platform\":\"android\"}]}]}";

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    private File _data;
    private WebService _service;
    private RestfulWebApi _api;

    /**
     * The user and organizations are saved under DeveloperTools.CRASHLYTICS_DATA_ROOT, which
     * follows user.home when DeveloperTools is first loaded: point it into the build folder.
     */
    @BeforeClass
    public static void pointDataRootAtBuildFolder() {
        // The relative folder is resolved against the working directory, so user.home receives an
        // absolute path.
        File home = new File("target/test-home").getAbsoluteFile();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
    }

    @Before
    public void startService() throws IOException {
        _data = _temp.newFile("data.json");
        Files.write(_data.toPath(), DATA.getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the service pick any free port, so getUrl is the only way to learn the
        // address it actually bound.
        _service = WebService.start(_data, 0);
        _api = new RestfulWebApi(_service.getUrl());
        // Starts each test logged out even if an earlier test left a saved user behind.
        _api.logout();
    }

    @After
    public void stopService() {
        _api.logout();
        _service.stop();
    }

    @Test
    public void loginSavesUserAndOrganizationsAndANewInstanceRestoresThem() throws Exception {
        User user = _api.authenticateUser(EMAIL, PASSWORD);

        assertEquals(EMAIL, user.getEmail());
        // A successful login writes the user to User.json under the data root, and that file is
        // what a new instance reads.
        assertTrue(new File(DeveloperTools.CRASHLYTICS_DATA_ROOT, "User.json").isFile());
        // Restored from disk: the service is gone.
        _service.stop();
        RestfulWebApi restored = new RestfulWebApi(_service.getUrl());
        assertEquals(user.getToken(), restored.getCurrentUser().getToken());
        List<String> orgs = new ArrayList<String>();
        // getOrgs(false) reads the saved organizations. Because the service is already stopped,
        // both names and keys must come from disk, in the order of the data file.
        for (Organization org : restored.getOrgs(false)) {
            orgs.add(org.getName() + " " + org.getApiKey());
        }
        assertEquals(Arrays.asList("Acme " + KEY, "Side side-key"), orgs);
    }

    @Test
    public void aWrongPasswordIsRefusedAndLeavesNoUserBehind() throws Exception {
        _api.authenticateUser(EMAIL, PASSWORD);

        // A refused login returns null and also clears the user who was logged in before, both in
        // memory and on disk, as the next two lines check.
        assertNull(_api.authenticateUser(EMAIL, "wrong"));
        assertNull(_api.getCurrentUser());
        assertNull(new RestfulWebApi(_service.getUrl()).getCurrentUser());
    }

    @Test
    public void aSessionTheServiceDoesNotKnowGivesAuthenticationException() throws Exception {
        _api.authenticateUser(EMAIL, PASSWORD);
        // A restarted service has no sessions; the new instance restores the old token.
        _service.stop();
        // Restarts from the same data file, so organizations and users are unchanged but the
        // earlier token is no longer a known session.
        _service = WebService.start(_data, 0);
        RestfulWebApi restored = new RestfulWebApi(_service.getUrl());

        try {
            // Passing true forces a request; the service's 401 for the unknown token comes back as
            // AuthenticationException.
            restored.getOrgs(true);
            fail("401 not reported");
        } catch (AuthenticationException expected) {
        }
    }

    @Test
    public void appsOfEachOrganizationAreReadAndOnlyAndroidOnesKept() throws Exception {
        _api.authenticateUser(EMAIL, PASSWORD);

        List<String> apps = new ArrayList<String>();
        // Apps are gathered organization by organization. a2 is dropped because it is ios, which
        // leaves a1 from the first organization and a3 from the second.
        for (App app : _api.getApps(true)) {
            apps.add(app.getId() + " " + app.getPlatform() + " " + app.getOrganization().getName());
        }
        assertEquals(Arrays.asList("a1 android Acme", "a3 android Side"), apps);
    }

    @Test
    public void fatalAndNonFatalIssuesAreBothRead() throws Exception {
        _api.authenticateUser(EMAIL, PASSWORD);
        // Index 0 is a1, the android Notes app, as the previous test shows.
        App notes = _api.getApps(true).get(0);

        List<Issue> issues = _api.getIssues(notes, true);

        assertEquals(2, issues.size());
        // The fatal issue comes back first even though the data lists it second, and its "fatal"
        // event type reads as CRASH.
        assertEquals(Issue.EventType.CRASH, issues.get(0).getEventType());
        assertEquals("Crash", issues.get(0).getTitle());
        assertEquals(Issue.EventType.NONFATAL, issues.get(1).getEventType());
        assertEquals(4, issues.get(0).getImpactLevel());

        // A cached read gives the same two issues.
        List<Issue> cached = _api.getIssues(notes, false);
        assertEquals(2, cached.size());
        assertEquals("Crash", cached.get(0).getTitle());
        assertEquals(Issue.EventType.NONFATAL, cached.get(1).getEventType());
    }

    /** The beta upload order of OtaReleaseNotesPage: invitation, notes, testers, then the build. */
    @Test
    public void aDistributionWithNotesAndTestersIsReadBack() throws Exception {
        File apk = _temp.newFile("app.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        AppRelease release = new AppRelease("Notes", PACKAGE, "iid-1", "1.3", "4");

        // The reply carries the new invitation's id, which updateRelease below sends as the
        // invitation to attach.
        JSONObject invitation = _api.inviteTester(KEY, PACKAGE, "carl@example.com", "Carl");
        assertTrue(_api.setReleaseNotes(KEY, PACKAGE, "iid-1", "1.3", "4", new ReleaseNotes("text", "Fixes")));
        // "1" is the id of the tester already in the organization's data; the second list holds
        // the invitation made above.
        assertTrue(_api.updateRelease(KEY, PACKAGE, "iid-1", "1.3", "4", Collections.singletonList("1"),
            Collections.singletonList(String.valueOf(invitation.get("id"))), false));
        // The wrong build secret makes createDistribution return false; only the correct secret is
        // accepted.
        assertFalse(_api.createDistribution(KEY, "wrong-secret", release, new DistributionData(apk, 100), true));
        assertTrue(_api.createDistribution(KEY, "acme-secret", release, new DistributionData(apk, 100), true));

        Release read = _api.getRelease(KEY, PACKAGE, "iid-1", "1.3", "4");
        List<String> people = new ArrayList<String>();
        for (Person person : read.people) {
            people.add(person.email + " " + person.isTester() + " " + person.overallStatus);
        }
        // The organization's existing tester is reported as a tester with status notified, while
        // the invited person is not a tester and is still invited.
        assertEquals(Arrays.asList("ann@example.com true notified", "carl@example.com false invited"), people);
        assertEquals(1, read.summary.testerCount);
        assertEquals(1, read.summary.openInvitationCount);
        assertEquals("Fixes", _api.getReleaseNotes(KEY, PACKAGE, "iid-1", "1.3", "4").getBody());
        List<ReleaseSummary> summaries = _api.getReleaseSummaries(KEY, PACKAGE);
        assertEquals(1, summaries.size());
        assertEquals("iid-1", summaries.get(0).instanceIdentifier);
        // The service records each distribution request, and the uploaded file's bytes arrive
        // unchanged.
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) _service.received("distributions").get(0).get("file"));
    }
}
