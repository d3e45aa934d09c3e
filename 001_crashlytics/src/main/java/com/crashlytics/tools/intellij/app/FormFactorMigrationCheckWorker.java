/*
 * Reads whether the form-factor migration dialog has been accepted, off the event dispatch thread,
 * and hands the answer to a callback back on the event dispatch thread. doInBackground loads the
 * named preferences and reads the flag, and SwingWorker then runs done, which unwraps the result
 * and calls the callback exactly once.
 */
package com.crashlytics.tools.intellij.app;

import com.crashlytics.api.storage.preferences.PreferencesStorage;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.Callback;

import javax.swing.SwingWorker;

import static com.crashlytics.tools.intellij.app.FormFactorMigrationConstants.ACCEPTED_MIGRATION_DIALOG_PREF_KEY;
import static com.crashlytics.tools.intellij.app.FormFactorMigrationConstants.FORM_FACTOR_MIGRATION_PREFS_NAME;

public class FormFactorMigrationCheckWorker extends SwingWorker<Boolean, Void> {

    private final PreferencesStorage _preferencesStorage;
    private final Callback<Boolean> _callback;

    public FormFactorMigrationCheckWorker(
            PreferencesStorage preferencesStorage,
            Callback<Boolean> callback
    ) {
        _preferencesStorage = preferencesStorage;
        _callback = callback;
    }

    @Override
    protected Boolean doInBackground() throws Exception {
        // A missing key reads as false, so a store that has never been written counts as not
        // accepted.
        return _preferencesStorage
                .blockingLoadPreferencesNamed(FORM_FACTOR_MIGRATION_PREFS_NAME)
                .getBoolean(ACCEPTED_MIGRATION_DIALOG_PREF_KEY, false);
    }

    @Override
    protected void done() {
        boolean result;

        try {
            result = get();
        } catch (Exception e) {
            DeveloperTools.logE("Failed to determine form factor migration dialog acceptance.", e);
            // A failed read counts as accepted, so callers open the tool window instead of the
            // dialog.
            result = true;
        }

        _callback.call(result);
    }

}
