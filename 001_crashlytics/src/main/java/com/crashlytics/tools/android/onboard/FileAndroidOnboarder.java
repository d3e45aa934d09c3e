/*
 * Onboards a project on disk. The manifest change targets a FileCode over the project's manifest
 * file, with block changes from the inherited getBlockChanges. The start-activity change is
 * refused, so the inherited getCodeChanges never returns normally for this type.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.ManifestData;

import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * FileAndroidOnboarder makes modifications to Android source files on disk.
 */
public class FileAndroidOnboarder extends AndroidOnboarder {
    /**
     * Source of the manifest file and of the manifest data and API key read by getBlockChanges.
     */
    private AndroidProject _project;

    public FileAndroidOnboarder(final String apiKey, final AndroidProject project) {
        super(apiKey);
        _project = project;
    }

    @Override
    protected CodeChange createManifestChange() throws OnboardException {
        try {
            FileCode fc = new FileCode(getManifestFile());
            // Uses assumeOnboarding true, so an already configured manifest yields an empty
            // CodeChange.
            List<CodeChange.BlockChange> changes = getBlockChanges();
            return new CodeChange(getManifestFile().getName(), fc, changes);
        } catch (ManifestData.ManifestIOException e) {
            throw new OnboardException(e.getMessage(), e);
        }
    }

    @Override
    protected CodeChange createStartCrashlyticsChange() throws OnboardException {
        throw new UnsupportedOperationException(
                "Crashlytics cannot onboard activities via the command line.");
    }

    @Override
    public String getManifestString() throws ManifestData.ManifestIOException {
        try {
            // Read with the platform default encoding, since no charset is passed.
            return FileUtils.readFileToString(_project.getManifestFile());
        } catch (IOException e) {
            throw new ManifestData.ManifestIOException("Crashlytics could not process manifest file. ", e);
        }
    }

    @Override
    protected AndroidProject getAndroidProject() throws IOException {
        return _project;
    }
}
