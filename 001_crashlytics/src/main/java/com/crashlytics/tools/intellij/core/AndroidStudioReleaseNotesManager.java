/*
 * Supplies the Android Studio release-notes locations: a remote URL and a bundled resource path,
 * both chosen by the Fabric flag. It overrides only those two lookups and inherits the marker-file
 * update tracking from IntelliJReleaseNotesManager.
 */
package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.DeveloperTools;

import java.io.File;

/**
 * Release notes manager that links directly to the Android Studio release notes file.
 */
public class AndroidStudioReleaseNotesManager extends IntelliJReleaseNotesManager {

    /**
     * Computed once when the class loads, so the Fabric flag read here fixes the filename for the
     * life of the class; the remote URL and the bundled path both end with it.
     */
    private static final String RELEASE_NOTES_FILENAME =
            DeveloperTools.isFabricEnabled() ?
                "FabricAndroidStudioReleaseNotes.html" : "AndroidStudioReleaseNotes.html";

    private static final String FABRIC_DOWNLOAD_ENDPOINT =
        DeveloperTools.isFabricEnabled() ?
            "http://release-downloads.example/android-fabric" :
            "http://release-downloads.example/android";

    private static final String RELEASE_NOTES_URL =
        FABRIC_DOWNLOAD_ENDPOINT + "/androidstudio/releaseNotes/" + RELEASE_NOTES_FILENAME;

    private static final String RELEASE_NOTES_BUILTIN_PATH =
            "resources/files/releaseNotes/" + RELEASE_NOTES_FILENAME;

    public AndroidStudioReleaseNotesManager(File reportDataDir) {
        super(reportDataDir);
    }

    @Override
    public String getReleaseNotesUrl() {
        // Uses the parent's RELEASE_NOTES_URL_PROPERTY, so one system property overrides this URL
        // too. When it is unset, the Android Studio default built above is returned.
        return System.getProperty(RELEASE_NOTES_URL_PROPERTY, RELEASE_NOTES_URL);
    }

    @Override
    public String getBuiltInReleaseNotesPath() {
        return RELEASE_NOTES_BUILTIN_PATH;
    }
}
