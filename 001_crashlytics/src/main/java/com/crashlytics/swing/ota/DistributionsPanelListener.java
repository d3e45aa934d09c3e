/*
 * Callbacks for the panel's file drops, release selection and upload-button clicks.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.ReleaseSummary;

import java.io.File;

public interface DistributionsPanelListener {
    public void distributionDropSuccess(File distributionFile);

    public void distributionDropFailure(String message);

    public void releaseSummarySelected(ReleaseSummary releaseSummary);

    public void uploadApkUploadClicked();
}
