/*
 * Adds Android-specific services to the IDE base: per-app preferences stored under the data
 * directory, a kit service and provider, a caching data service, and the account, feature and
 * analytics APIs passed in. API keys are read from each project's Android model and drive the
 * update pass, which checks every keyed project for outdated kits, downloads release notes and
 * optionally refreshes kits. Plugin updates are found with a key from the signed-in user's first
 * organization or, failing that, from the first project that has one. They are downloaded into a
 * scratch directory that is emptied before each download. Subclasses supply the Android project
 * model and the kit refresh.
 */
package com.crashlytics.tools.ide.android;

import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.GoogleAnalyticsApi;
import com.crashlytics.api.KitAccount;
import com.crashlytics.api.KitAccountApi;
import com.crashlytics.api.KitApi;
import com.crashlytics.api.KitDetail;
import com.crashlytics.api.KitFeatureApi;
import com.crashlytics.api.Organization;
import com.crashlytics.api.Software;
import com.crashlytics.api.User;
import com.crashlytics.api.WebApi;
import com.crashlytics.api.storage.preferences.Preferences;
import com.crashlytics.api.storage.preferences.PreferencesStorage;
import com.crashlytics.api.storage.preferences.PreferencesStorageFactory;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.ReleaseNotesManager;
import com.crashlytics.tools.android.StageableReleaseNotes;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.FabricPropertiesBuilder;
import com.crashlytics.tools.ide.AbstractIde;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.kit.DefaultKitProvider;
import com.crashlytics.tools.ide.kit.DefaultKitService;
import com.crashlytics.tools.ide.kit.KitProvider;
import com.crashlytics.tools.ide.kit.ProjectUpdateChecker;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public abstract class AbstractAndroidIde<T extends IdeProject> extends AbstractIde<T> implements AndroidIde<T>, UpdateChecker {

    private static final String OLD_SDK_DIRECTORY = ".sdks";

    private final KitAccountApi _accountApi;
    private final KitFeatureApi _kitFeatureApi;
    private final GoogleAnalyticsApi _googleAnalyticsApi;
    /**
     * Created in the constructor around the shared web API; dispose shuts it down.
     */
    protected ExecutorCachingDataService _dataService;
    private final KitProvider _kitProvider;
    protected final File _dataDir;
    private final File _preferencesDir;
    private final PreferencesStorage _preferencesStorage;
    /**
     * Stays null until setUpdater is called, and checkForUpdatesImmediately does nothing while it
     * is null.
     */
    private UpdateChecker _updater = null;
    private final File _downloadDir;
    private final DefaultKitService _kitService;

    public AbstractAndroidIde(File dataDir, ReleaseNotesManager releaseNotesManager, KitApi kitApi, KitAccountApi accountApi, KitFeatureApi kitFeatureApi, GoogleAnalyticsApi googleAnalyticsApi) {
        super(releaseNotesManager);
        // The directory must already exist; the preferences and download subdirectories derived
        // from it need not.
        if (!dataDir.isDirectory()) {
            throw new IllegalArgumentException("Data directory does not exist: " + dataDir);
        }

        _dataDir = dataDir;
        _preferencesDir = new File(_dataDir, "preferences");
        _downloadDir = new File(_dataDir, ".download_temp");
        _preferencesStorage = PreferencesStorageFactory.createPreferencesStorageFor(_preferencesDir);
        _kitService = new DefaultKitService(kitApi);
        _accountApi = accountApi;
        _kitFeatureApi = kitFeatureApi;
        // The provider and the update checks in updateThenRefreshSDKs share this one kit service,
        // and the provider starts from the default kit list.
        _kitProvider = new DefaultKitProvider(_kitService, OnboardingConstants.DEFAULT_KITS);
        _dataService = new ExecutorCachingDataService(DeveloperTools.getWebApi());
        _googleAnalyticsApi = googleAnalyticsApi;
    }

    protected File getDataDir() {
        return _dataDir;
    }

    @Override
    public PreferencesStorage getPreferencesStorage() {
        return _preferencesStorage;
    }

    @Override
    public ListenableFuture<Preferences> loadPreferencesFor(App app) {
        return getPreferencesStorage().loadPreferencesNamed(getPreferencesNameFor(app));
    }

    @Override
    public Preferences blockingLoadPreferencesFor(App app) throws ExecutionException, InterruptedException {
        return getPreferencesStorage().blockingLoadPreferencesNamed(getPreferencesNameFor(app));
    }

    @Override
    public void commitPreferences(Preferences preferences, String comments) {
        getPreferencesStorage().commitPreferences(preferences, comments);
    }

    protected String getPreferencesNameFor(App app) {
        // Each app gets its own preferences name; for example, an app with id 42 is stored as
        // app-42.
        return "app-" + app.getId();
    }

    @Override
    public void dispose() {
        _dataService.shutdown();
    }

    @Override
    public String getApiKey(T project) {
        AndroidProject anProj;
        try {
            // A project whose Android model cannot be read yields null, the same result as a
            // project without a key, so callers treat both as having no key.
            anProj = createAndroidProject(project);
        } catch (IOException e) {
            DeveloperTools.logW("Could not get key for project " + project.getName(), e);
            return null;
        }

        return getApiKey(anProj);
    }

    public static String getApiKey(AndroidProject anProj) {
        String key = null;
        if (anProj != null) {
            key = anProj.getApiKey();
            if (key != null && key.startsWith("@string")) {
                DeveloperTools.logD("API Key cannot be declared as " + key + ". Must be a literal string");
            } else if (key == null) {
                DeveloperTools.logD("Crashlytics found an Android project with no Crashlytics API Key");
            }
        } else {
            DeveloperTools.logD("Crashlytics could not get API Key because the project was not recognized as an Android project.");
        }
        return key;
    }

    @Override
    public ListenableFuture<List<Boolean>> updateThenRefreshSDKs(boolean refreshKits) {
        DeveloperTools.logD("Crashlytics is starting to refresh SDKs for all known organizations.");

        // Built once per pass from the currently enabled kits and reused for every project.
        ProjectUpdateChecker updateChecker = new ProjectUpdateChecker(_kitService, _kitProvider.getEnabledKits());
        List<ListenableFuture<Boolean>> refreshRequests = new LinkedList<>();

        // Projects without an API key are skipped entirely, with no refresh and no update check.
        for (T project : getProjects()) {
            String apiKey = getApiKey(project);
            if (apiKey != null) {
                if (refreshKits) {
                    // Refreshes are started with cascading updates off and only their futures are
                    // kept; the update checks below run on the calling thread before this method
                    // returns.
                    refreshRequests.add(refreshKits(project, false));
                }

                List<Pair<Kit, String>> needsUpdate = updateChecker.fetchKitsNeedingUpdate(project);

                DeveloperTools.logD("Checking for updates for: " + project.getName() + " Available:" + !needsUpdate.isEmpty());
                if (!needsUpdate.isEmpty()) {
                    for (Pair<Kit, String> kitUpdate : needsUpdate) {
                        // Release notes are requested for each outdated kit, keyed by the kit's
                        // service id and the string the update checker paired with it.
                        getReleaseNotesManager().downloadKitReleaseNotes(kitUpdate.fst.getKitServiceId(), kitUpdate.snd);
                    }

                    // Plugin release notes are fetched and committed once for every project that
                    // has outdated kits; a failed commit is logged and the pass continues.
                    Optional<StageableReleaseNotes> releaseNotes = getReleaseNotesManager().downloadPluginReleaseNotes();
                    if (releaseNotes.isPresent()) {
                        DeveloperTools.logD("Release notes successfully downloaded, comparing against current release notes.");
                        try {
                            releaseNotes.get().commit();
                        } catch (IOException e) {
                            DeveloperTools.logE("Crashlytics could not commit release notes.", e);
                        }
                    }
                }
            }
        }

        DeveloperTools.logD("Crashlytics completed refreshing SDKs for all known organizations.");

        // The combined future yields the refresh results in queue order and fails if any refresh
        // fails; with refreshKits false it completes at once with an empty list.
        return Futures.allAsList(refreshRequests);
    }

    @Override
    public Software findPlatformUpdate(String platform, String bundleId, String currentVersion) {
        DeveloperTools.logD("Crashlytics is looking for updates to " + bundleId + ", current version = " + currentVersion);
        WebApi api = DeveloperTools.getWebApi();
        String apiKey = null;

        // Key lookup order is the signed-in user's first organization, then the first project that
        // has a key; an IOException or AuthenticationException while fetching organizations falls
        // through to the project scan, as a missing user does.
        User user = api.getCurrentUser();
        if (user != null) {
            try {
                List<Organization> orgs = DeveloperTools.getWebApi().getOrgs(false);
                if (!orgs.isEmpty()) {
                    apiKey = orgs.get(0).getApiKey();
                }
            } catch (IOException e) {
                DeveloperTools.logW("Crashlytics had a problem getting an API Key for the current user.", e);
            } catch (AuthenticationException e) {
                DeveloperTools.logD("Crashlytics could not authenticate the user to find an API key, looking in projects instead.");
            }
        }

        if (apiKey == null) {
            for (T proj : getProjects()) {
                String key = getApiKey(proj);
                if (key != null) {
                    apiKey = key;
                    break;
                }
            }
        }

        // With no key from either source no update query is made and null is returned.
        if (apiKey == null) {
            DeveloperTools.logW("Crashlytics could not determine ab API Key for this user; could not check for plugin updates.", null);
            return null;
        }

        Software sw = null;
        try {
            // A failed query is logged and yields null, the same result as having no update.
            sw = api.getSoftwareIntegration(apiKey, platform, bundleId, currentVersion.toString());
        } catch (IOException e) {
            DeveloperTools.logW("Crashlytics had a problem querying for a software update.", e);
        }

        return sw;
    }

    @Override
    public App getAppForProject(T ideProject) throws AuthenticationException {
        WebApi api = DeveloperTools.getWebApi();
        List<App> apps;
        try {
            // Any IOException while fetching apps, or an empty list, yields null; an
            // AuthenticationException is passed to the caller.
            apps = api.getApps(false);
        } catch (IOException e) {
            return null;
        }

        if (apps == null || apps.size() <= 0) {
            return null;
        }

        // The given project is tried first; otherwise the first app that matches any known project
        // is returned, in the order getProjects gives.
        if (ideProject != null) {
            List<App> matchingApps = App.getMatchingApps(ideProject.getId(), apps);
            if (matchingApps.size() > 0) {
                return matchingApps.get(0);
            }
        }

        for (T p : getProjects()) {
            List<App> matchingApps = App.getMatchingApps(p.getId(), apps);
            if (matchingApps.size() > 0) {
                return matchingApps.get(0);
            }
        }


        return null;
    }

    @Override
    public File downloadSoftware(Software sw) throws IOException {
        // Existing files in the scratch directory are deleted before each download, so earlier
        // downloads do not pile up there; the directory is created on first use.
        if (_downloadDir.exists()) {
            for (File f : _downloadDir.listFiles()) {
                f.delete();
            }
        } else {
            _downloadDir.mkdirs();
        }

        // Named from bundle id and version; for example, com.example.plugin at 1.2.3 becomes
        // com.example.plugin_1.2.3.zip.
        File destination = new File(_downloadDir, sw.getBundleId() + "_" + sw.getLatestVersion() + ".zip");

        DeveloperTools.logD("Downloading update from " + sw.getDownloadUrl() + " to " + destination.getAbsolutePath());
        // A malformed download URL throws MalformedURLException, which reaches the caller as an
        // IOException.
        final URL downloadLink = new URL(sw.getDownloadUrl());
        final boolean success = DeveloperTools.getWebApi().downloadFile(downloadLink, destination);

        // A failed download returns null rather than throwing.
        if (success) {
            DeveloperTools.logD("Download complete to " + destination);
            return destination;
        } else {
            DeveloperTools.logE("Could not download update.", null);
            return null;
        }
    }

    @Override
    public DataService getDataService() {
        return _dataService;
    }

    @Override
    public Optional<T> getProject(final App app) {
        // Matches a project whose id equals the app's display bundle id; the first match in
        // getProjects order wins, otherwise the result is absent.
        return Iterables.tryFind(
                getProjects(),
                new Predicate<T>() {
                    @Override
                    public boolean apply(T input) {
                        return input.getId().equals(app.getBundleIdForDisplay());
                    }
                });
    }

    @Override
    public void recordTwitterToken(KitAccount token, T ideProject) throws IOException {
        // The token is added to the properties file of the project's Android model and written
        // out; a project whose model cannot be read throws IOException to the caller.
        AndroidProject project = createAndroidProject(ideProject);
        File propertiesPath = project.getPropertiesPath();
        new FabricPropertiesBuilder(propertiesPath).addTwitterToken(token).write();
    }

    protected Kit getLatestKit(Kit kit) {
        // Returns a copy carrying the newest details when the kit service has them, otherwise the
        // kit passed in.
        Optional<KitDetail> newestDetails = _kitService.getLatestDetails(kit);
        return newestDetails.isPresent() ?
                Kit.cloneWithDetails(kit, newestDetails.get()) :
                kit;
    }

    @Override
    public KitAccountApi getAccountApi() {
        return _accountApi;
    }

    @Override
    public KitFeatureApi getKitFeatureApi() {
        return _kitFeatureApi;
    }

    @Override
    public void checkForUpdatesImmediately() {
        // Delegates to the updater set through setUpdater.
        if (_updater != null) {
            _updater.checkForUpdatesImmediately();
        }
    }

    public void setUpdater(UpdateChecker updater) {
        _updater = updater;
    }

    @Override
    public KitProvider getKitProvider() {
        return _kitProvider;
    }

    @Override
    public GoogleAnalyticsApi getGoogleAnalyticsApi() {
        return _googleAnalyticsApi;
    }
}
