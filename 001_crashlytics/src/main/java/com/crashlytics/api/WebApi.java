package com.crashlytics.api;

import com.crashlytics.api.ota.AppVersion;
import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.Release;
import com.crashlytics.api.ota.ReleaseNotes;
import com.crashlytics.api.ota.ReleaseSummary;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import com.google.common.base.Optional;
import org.json.simple.JSONObject;

/**
 * Client for the web API. Blocking methods return results or throw, while the async variants
 * report through an ApiCallback instead of returning.
 */
public interface WebApi {

  /**
   * JSON field names for request and response bodies. JSON_USER_NAME and JSON_ORG_NAME are both
   * "name", so which one applies depends on the object being read.
   */
  static final String JSON_USER_EMAIL = "email";
  static final String JSON_USER_NAME = "name";
  static final String JSON_USER_PASSWORD = "password";
  static final String JSON_SESSION_TOKEN = "token";
  static final String JSON_ORGS_ARRAY = "organizations";
  static final String JSON_ORG_ID = "id";
  static final String JSON_ORG_ALIAS = "alias";
  static final String JSON_ORG_APPS_COUNTS = "apps_counts";
  static final String JSON_ORG_NAME = "name";
  static final String JSON_ORG_API_KEY = "api_key";
  static final String JSON_ORG_BUILD_SECRET = "build_secret";
  /**
   * Holds the same value as PLATFORM_ANDROID.
   */
  static final String JSON_PLATFORM_ANDROID = "android";

  /**
   * Default base for API requests. getBaseApiUrl reports the base in effect.
   */
  String DEFAULT_BASE_API_URL = "https://api.crashlytics.com";

  /**
   * These links stand apart from DEFAULT_BASE_API_URL and do not follow it.
   */
  String URL_SIGNUP = "http://www.crashlytics.com";
  String URL_FORGOT_PW = "http://www.crashlytics.com/accounts/password/new";
  String URL_SECURITY = "http://crash.io/LKHyRj";
  String MIME_TYPE_ZIP = "application/zip";
  String MIME_TYPE_JSON = "application/json";
  String PLATFORM_ANDROID = "android";

  /**
   * An abstract enum of App states.
   */
  enum AppStatus {
    /**
     * This App is configured.
     */
    CONFIGURED
  }

  /**
   * Result sink for the async calls. Each stage (authentication, organizations, apps) has one
   * success callback and one exception callback.
   */
  interface ApiCallback {
    void onAuthenticated(WebApi api, User user);

    void onAuthenticateException(WebApi api, Exception exception);

    void onRetrievedOrganizations(WebApi api, List<Organization> organizations);

    void onOrganizationException(WebApi api, Exception exception);

    void onRetrievedApps(WebApi api, List<App> apps);

    void onAppException(WebApi api, Exception exception);
  }

  /**
   * No-op implementation, so a caller can subclass it and override only the events it cares about.
   */
  class ApiCallbackAdapter implements ApiCallback {
    @Override
    public void onAuthenticated(WebApi api, User user) {
    }

    @Override
    public void onRetrievedOrganizations(WebApi api, List<Organization> organizations) {
    }

    @Override
    public void onRetrievedApps(WebApi api, List<App> apps) {
    }

    @Override
    public void onAuthenticateException(WebApi api, Exception exception) {
    }

    @Override
    public void onOrganizationException(WebApi api, Exception exception) {
    }

    @Override
    public void onAppException(WebApi api, Exception exception) {
    }
  }

  /**
   * Log out
   */
  void logout();

  /**
   * Basic username/password authentication
   * @param username Username
   * @param password Password
   * @return A valid User on success or null on failure.
   * @throws IOException
   */
  User authenticateUser(String username, String password) throws IOException;

  /**
   * Async form of authenticateUser. The outcome arrives through the callback rather than a return
   * value or a thrown exception.
   */
  void asyncAuthenticate(final String username, final String password, final ApiCallback callback);

  /**
   * Alternate authentication
   * @param verificationCode Password or code necessary to verify the user
   * @return Populated User on success or null on failure.
   * @throws IOException
   */
  User authenticateWithToken(String verificationCode) throws IOException;

  /**
   * Async form of authenticateWithToken, reporting through the callback in the same way.
   */
  void asyncAuthenticateWithToken(final String verificationCode, final ApiCallback callback);

  /**
   * Extract the list of organizations available to the user.
   * @return List of organizations.
   * @throws IOException
   * @throws AuthenticationException
   */
  List<Organization> getOrgs(boolean force) throws IOException, AuthenticationException;

  /**
   * Async app retrieval, reported through the callback's app events.
   */
  void fetchApps(final ApiCallback cb);

  /**
   * Extract a list of Crashlytics app definitions from an Organization object.
   *
   * @param org Organization definition
   * @return A possibly empty List of the defined Apps.
   * @throws IOException
   * @throws AuthenticationException
   */
  List<App> getApps(Organization org, boolean force) throws IOException, AuthenticationException;

  /**
   * Retrieve the apps without per-organization queries.
   *
   * @return A List of apps
   * @throws IOException
   * @throws AuthenticationException
   */
  List<App> getApps(boolean force) throws IOException, AuthenticationException;

  /**
   * Issues for one app. force has the same meaning as in getOrgs and getApps.
   */
  List<Issue> getIssues(App app, boolean force) throws IOException, AuthenticationException;
  /**
   * Sends file as dataFieldName with dataContentType, alongside the extra params. Returns a
   * success flag; transport errors are thrown as IOException.
   */
  boolean sendFile(URL url, File file, String dataContentType, String dataFieldName, Map<String,String> params) throws IOException;

  /**
   * Download via GET the file located at url and write it to the path location where.
   * @throws IOException
   */
  boolean downloadFile(URL url, File where) throws IOException;

  /**
   * The newer release of the software bundleId on platform, or null when there is none. Both
   * overloads take platform, bundle id and current version in that order.
   */
  Software getSoftwareIntegration(Organization org, String platform, String bundleId, String version) throws IOException;

  Software getSoftwareIntegration(String apiKey, String platform, String bundleId, String version) throws IOException;

  /**
   * Android-only lookups, keyed by either an Organization or an API key, matching the two
   * getSoftwareIntegration forms.
   */
  Software getAndroidSDK(Organization org, String currentApiVersion) throws IOException;

  Software getAndroidSDK(String apiKey, String currentApiVersion) throws IOException;

  String getBaseApiUrl();

  User getCurrentUser();

  /**
   * Each setter records one descriptive value about the calling tool or its environment. The
   * setter name, not the parameter name, identifies the value.
   */
  void setUserAgent(String toolAndName);

  void setClientType(String clientTypeName);

  void setClientVersion(String androidStudioVersion);

  void setEnvironmentId(String androidUserEmail);

  void setEnvironmentVersion(String androidVersion);

  void setToolId(String toolId);

  void setToolVersion(String rev);

  void setOperatingSystem(String osString);

  /**
   * Create a distribution.
   *
   * @param apiKey Application API key.
   * @param buildSecret Application build secret.
   * @param release The metadata for the build file that was uploaded
   * @param distData The metadata for this distribution group
   * @param sendNotifications Whether the testers are notified.
   * @return true or false on success.
   */
  boolean createDistribution(String apiKey, String buildSecret, AppRelease release, DistributionData distData, boolean sendNotifications)
    throws AuthenticationException, IOException;

  /**
   * The JSONObject descriptor for the new invitation.
   */
  JSONObject inviteTester(String apiKey, String appPackageName, String email, String name)
      throws AuthenticationException, IOException;

  /**
   * Update a Release with new testers and invitations.
   *
   * @param apiKey            Application API key.
   * @param appPackageName    The app's package name. Matches {@link AppRelease#packageName}.
   * @param instanceIdentifier Group or distribution identifier
   * @param displayVersion    The string displayed to the user to identify the build. Matches
   *                          {@link AppRelease#displayVersion}.
   * @param buildVersion      The build version string specified by the user to identify the build.
   *                          Matches {@link AppRelease#buildVersion}.
   * @param testerIds         Ids of the testers to add.
   * @param invitationIds     Ids of the invitations to add.
   * @param notifyTesters     Whether the testers are notified.
   * @return true if successful, false otherwise
   */
  boolean updateRelease(String apiKey, String appPackageName, String instanceIdentifier, String displayVersion,
                        String buildVersion, List<String> testerIds, List<String> invitationIds, boolean notifyTesters)
          throws AuthenticationException, IOException;

  /**
   * Query the server for the versions of the app installed by all testers.
   *
   * @param apiKey      Application API key.
   * @param appPackageName The app's package name.
   * @return A List of AppVersions of the application.
   */
  List<AppVersion> getAppVersions(String apiKey, String appPackageName) throws AuthenticationException, IOException;

  /**
   * Get release notes for a specific build.
   *
   * @param apiKey            Application API key.
   * @param appPackageName    The app's package name. Matches {@link AppRelease#packageName}.
   * @param instanceIdentifier Group or distribution identifier
   * @param displayVersion    The string displayed to the user to identify the build. Matches
   *                          {@link AppRelease#displayVersion}.
   * @param buildVersion      The build version string specified by the user to identify the build.
   *                          Matches {@link AppRelease#buildVersion}.
   * @return The ReleaseNotes of the build.
   */
  ReleaseNotes getReleaseNotes(String apiKey, String appPackageName, String instanceIdentifier, String displayVersion,
                               String buildVersion) throws AuthenticationException, IOException;

  /**
   * Query the server for release summaries for all builds.
   *
   * @param apiKey      Application API key.
   * @param appPackageName The app's package name.
   * @return A List of ReleaseSummary for the releases of this app.
   */
  List<ReleaseSummary> getReleaseSummaries(String apiKey, String appPackageName) throws AuthenticationException, IOException;

  /**
   * Get all the release data for a specific group or distribution.
   *
   * @param apiKey            Application API key.
   * @param appPackageName    The app's package name. Matches {@link AppRelease#packageName}.
   * @param instanceIdentifier Group or distribution identifier
   * @param displayVersion    The string displayed to the user to identify the build. Matches
   *                          {@link AppRelease#displayVersion}.
   * @param buildVersion      The build version string specified by the user to identify the build.
   *                          Matches {@link AppRelease#buildVersion}.
   * @return A release              object.
   */
  Release getRelease(String apiKey, String appPackageName, String instanceIdentifier, String displayVersion,
                     String buildVersion) throws AuthenticationException, IOException;

  /**
   * Get all the access data for a specific group or distribution.
   *
   * @param apiKey            Application API key.
   * @param appPackageName    The app's package name. Matches {@link AppRelease#packageName}.
   * @param instanceIdentifier Group or distribution identifier
   * @param displayVersion    The string displayed to the user to identify the build. Matches
   *                          {@link AppRelease#displayVersion}.
   * @param buildVersion      The build version string specified by the user to identify the build.
   *                          Matches {@link AppRelease#buildVersion}.
   * @return A release              object.
   */
  Release getAccessToRelease(String apiKey, String appPackageName, String instanceIdentifier, String displayVersion,
                     String buildVersion) throws AuthenticationException, IOException;

  /**
   * Enable/Disable access for an individual for a specific group or distribution.
   *
   * @param apiKey            Application API key.
   * @param appPackageName    The app's package name. Matches {@link AppRelease#packageName}.
   * @param instanceIdentifier Group or distribution identifier
   * @param displayVersion    The string displayed to the user to identify the build. Matches
   *                          {@link AppRelease#displayVersion}.
   * @param buildVersion      The build version string specified by the user to identify the build.
   *                          Matches {@link AppRelease#buildVersion}.
   * @param invitationId      invitation id of the person
   * @param enableAccess      True to enable artifact, False to disable
   * @return True for success and False for failure
   */
  boolean updateAccess(String apiKey, String appPackageName, String instanceIdentifier, String displayVersion,
                     String buildVersion, String invitationId, boolean enableAccess) throws AuthenticationException, IOException;

  /**
   * Set the release notes for a specific build.
   *
   * @param apiKey            Application API key.
   * @param appPackageName    The app's package name. Matches {@link AppRelease#packageName}.
   * @param instanceIdentifier Group or distribution identifier
   * @param displayVersion    The string displayed to the user to identify the build. Matches
   *                          {@link AppRelease#displayVersion}.
   * @param buildVersion      The build version string specified by the user to identify the build.
   *                          Matches {@link AppRelease#buildVersion}.
   * @param releaseNotes      The notes.
   * @return True (or false) to indicate whether the notes were published.
   */
  boolean setReleaseNotes(String apiKey, String appPackageName, String instanceIdentifier,
                          String displayVersion, String buildVersion, ReleaseNotes releaseNotes)
          throws AuthenticationException, IOException;

  /**
   * Notify the server that the tools have performed an action on an app build.
   *
   * @param appPackageName    The app's package name.
   * @param instanceIdentifier The build's instance identifier.
   * @param apiKey            Application API key.
   * @param buildSecretOrNull Application build secret, if known.
   * @param extraDetailsOrNull Details of the tool's action, if any.
   */
  void asyncNotifyBuildEvent(String appPackageName, String instanceIdentifier, String apiKey, String buildSecretOrNull,
                             String extraDetailsOrNull);

  /**
   * Looks up a single app by its name.
   */
  App getApp(String packageName) throws IOException, AuthenticationException;

  /**
   * Looks up a single app by its bundle identifier; force has the same meaning as in getApps.
   */
  App getApp(String bundleId, boolean force) throws IOException, AuthenticationException;

  /**
   * Looks up a single organization by its API key.
   */
  Organization getOrg(String apiKey) throws IOException, AuthenticationException;

  /**
   * Every tester of the organization that owns apiKey, with the groups each belongs to.
   */
  List<Person> getPeopleInOrganization(String apiKey, String appPackageName) throws AuthenticationException, IOException;

  /**
   * The enrollments of the organization as the server now has them, or null when it gave none.
   */
  Map<String, Object> getEnrollments(Organization org) throws IOException, AuthenticationException;

  /**
   * Every version of the kits' terms of service; empty when the server gave none.
   */
  List<TermsOfService> getTerms() throws IOException, AuthenticationException;

  /**
   * The user's acceptances of terms of service; empty when the server gave none.
   */
  List<Agreement> getAgreements() throws IOException, AuthenticationException;

  /**
   * Accepts the terms of service with the given key. Returns the agreement, or null on failure.
   */
  Agreement createAgreement(String termsOfServiceKey) throws IOException, AuthenticationException;

  /**
   * Accepts again the terms of service of an existing agreement. Returns it, or null on failure.
   */
  Agreement updateAgreement(Agreement agreement) throws IOException, AuthenticationException;

  /**
   * The kit the user asked on the web to install, if any.
   */
  Optional<InstallIntent> getInstallIntent() throws IOException, AuthenticationException;

  void deleteInstallIntent() throws IOException, AuthenticationException;

  /**
   * Takes up the user and organizations saved by the last login, or no user when none is saved.
   */
  void refreshLegacyUser();
}
