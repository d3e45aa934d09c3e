package com.crashlytics.tools.ide.android;

import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.GoogleAnalyticsApi;
import com.crashlytics.api.KitAccount;
import com.crashlytics.api.KitAccountApi;
import com.crashlytics.api.KitFeatureApi;
import com.crashlytics.api.Software;
import com.crashlytics.api.storage.preferences.Preferences;
import com.crashlytics.api.storage.preferences.PreferencesStorage;
import com.crashlytics.tools.android.project.AndroidBuildHandler;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.DeobfuscationManager;
import com.crashlytics.tools.ide.Ide;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.kit.KitProvider;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.filechooser.FileFilter;

/**
 * This is the main integration interface for an android based IDE and this tool.
 */
public interface AndroidIde<T extends IdeProject> extends Ide<T>, UpdateChecker {

    /**
     * Throws IOException when the project cannot be read as an Android project.
     * AbstractAndroidIde.getApiKey turns that into a null key.
     */
    AndroidProject createAndroidProject(T ideProj) throws IOException;

    DeobfuscationManager getDeobsManager(AndroidProject anProj);

    AndroidBuildHandler getBuildHandler(AndroidProject anProj);

    /**
     * May return null when the project cannot be read or declares no key.
     */
    String getApiKey(T ideProject);

    /**
     * In AbstractAndroidIde this returns null when no API key can be found or the query fails.
     */
    Software findPlatformUpdate(String platformId, String bundleId, String currentVersion);

    /**
     * In AbstractAndroidIde this returns null when the download does not succeed. Earlier files in
     * the download directory are deleted first.
     */
    File downloadSoftware(Software sw) throws IOException;

    /**
     * For each known organization, update all corresponding SDKs (if any) and recalculate updates.
     *
     * @param refreshKits specifies whether or not this method should also refresh the kits of each project.
     */
    ListenableFuture<List<Boolean>> updateThenRefreshSDKs(boolean refreshKits);

    /**
     * Returns null when no app matches the project or any other known project, or when the apps
     * cannot be fetched.
     */
    App getAppForProject(T project) throws AuthenticationException;

    DataService getDataService();

    /**
     * Gets the preferences storage instance to which preferences for this IDE are managed.
     */
    PreferencesStorage getPreferencesStorage();

    /**
     * Loads preferences for a particular {@link App}.
     *
     * @param app the app whose preferences to load.
     * @return a future to the {@link Preferences} of the given app.
     */
    ListenableFuture<Preferences> loadPreferencesFor(App app);

    /**
     * This method is a synchronous alternative to
     * {@link #loadPreferencesFor(com.crashlytics.api.App)}.
     *
     * @param app the app whose preferences to load.
     * @return the {@link Preferences} of the given app
     * @throws java.util.concurrent.ExecutionException
     * @throws InterruptedException
     */
    Preferences blockingLoadPreferencesFor(App app) throws ExecutionException, InterruptedException;

    void commitPreferences(Preferences preferences, String comments);

    /**
     * The initial path is only a starting point for the chooser.
     */
    File selectFile(Component parent, String title, FileFilter filter, Optional<String> initialPath);

    File selectDirectory(Component parent, String title, Optional<String> initialDirectory);


    /**
     * Refreshes managed kits for the given project.
     *
     * @return a future that evaluates to true iff an update was refreshed.
     */
    ListenableFuture<Boolean> refreshKits(T project, boolean doCascadingUpdate);

    /**
     * Record and apply a Twitter token to the provided project.
     */
    void recordTwitterToken(KitAccount token, T ideProject) throws IOException;

    /*
      * Force an immediate update of all version info.
      */
    @Override
    void checkForUpdatesImmediately();

    /**
     * AbstractAndroidIde builds this from the default kits and the kit service.
     */
    KitProvider getKitProvider();

    KitAccountApi getAccountApi();

    KitFeatureApi getKitFeatureApi();

    GoogleAnalyticsApi getGoogleAnalyticsApi();
}
