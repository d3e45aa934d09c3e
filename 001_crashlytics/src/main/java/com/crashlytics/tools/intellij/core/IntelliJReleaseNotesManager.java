/*
 * Tracks the IntelliJ plugin's release notes: it builds the remote URL and bundled path from the
 * Fabric flag and records whether an update is pending. A marker file inside the release-notes
 * directory stands for that pending update. hasReleaseNotesUpdate checks for the file and
 * setHasReleaseNotesUpdate creates or deletes it.
 */
package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.ReleaseNotesManager;

import java.io.File;
import java.io.IOException;

/**
 * A class that handles the setup and management of the ReleaseNotes for the IntelliJ plugin.
 */
public class IntelliJReleaseNotesManager extends ReleaseNotesManager {

    /**
     * These constants are fixed once at class load from the Fabric flag. Separate marker names
     * keep the Fabric and non-Fabric update states apart.
     */
    private static final String RELEASE_NOTES_FILENAME =
        DeveloperTools.isFabricEnabled() ?
            "FabricIntelliJReleaseNotes.html" : "IntelliJReleaseNotes.html";
    private static final String RELEASE_NOTES_MARKER_NAME =
            DeveloperTools.isFabricEnabled() ?
                ".hasFabricUpdate" : ".hasUpdate";

    private static final String FABRIC_DOWNLOAD_ENDPOINT =
        DeveloperTools.isFabricEnabled() ?
            "http://release-downloads.example/android-fabric" :
            "http://release-downloads.example/android";

    private static final String RELEASE_NOTES_URL =
        FABRIC_DOWNLOAD_ENDPOINT + "/intellij/releaseNotes/" + RELEASE_NOTES_FILENAME;

    /**
     * A system property that points the plugin's notes at another address (a local download host);
     * kit notes are looked up beside them.
     */
    protected static final String RELEASE_NOTES_URL_PROPERTY = "crashlytics.releaseNotesUrl";

    private static final String RELEASE_NOTES_BUILTIN_PATH =
            "resources/files/releaseNotes/" + RELEASE_NOTES_FILENAME;

    private File _releaseNotesMarkerFile;

    public IntelliJReleaseNotesManager(File reportDataDir) {
        super(reportDataDir);
         // Created after super(reportDataDir), because getReleaseNotesDir comes from the parent
         // and the marker path depends on it. Only the File object is built here; nothing is
         // written to disk.
         _releaseNotesMarkerFile = new File(getReleaseNotesDir(), RELEASE_NOTES_MARKER_NAME);
    }

    @Override
    public String getReleaseNotesUrl() {
        return System.getProperty(RELEASE_NOTES_URL_PROPERTY, RELEASE_NOTES_URL);
    }

    @Override
    public String getBuiltInReleaseNotesPath() {
        return RELEASE_NOTES_BUILTIN_PATH;
    }

    @Override
    public boolean hasReleaseNotesUpdate() {
        // The marker file's presence is the only record of a pending update, so it persists
        // between runs.
        return _releaseNotesMarkerFile.exists();
    }

    @Override
    public void setHasReleaseNotesUpdate(boolean hasUpdate) {

        // Creation or deletion that reports failure, or leaves the file in the wrong state,
        // becomes an IOException. It is logged and never passed to the caller.
        try {
            if (hasUpdate) {
                boolean createdUpdateFile = _releaseNotesMarkerFile.createNewFile();
                if (!createdUpdateFile || !_releaseNotesMarkerFile.exists()) {
                    throw new IOException("Failed to create release notes marker file.");
                }
            } else {
                boolean deletedUpdateFile = _releaseNotesMarkerFile.delete();
                if (!deletedUpdateFile || _releaseNotesMarkerFile.exists()) {
                    throw new IOException("Failed to delete release notes marker file.");
                }
            }
        } catch (IOException e) {
            //non-blocking failure
            DeveloperTools.logE("Failed to write release notes update status!", e);
        }
    }
}
