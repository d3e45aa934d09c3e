/*
 * Records that the form-factor migration dialog was accepted, off the event dispatch thread, then
 * notifies a callback on the event dispatch thread. doInBackground loads the named preferences,
 * sets the flag to true and commits them, and done logs any failure before calling the callback.
 */
package com.crashlytics.tools.intellij.app;

import com.crashlytics.api.storage.preferences.Preferences;
import com.crashlytics.api.storage.preferences.PreferencesStorage;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.Callback;

import javax.swing.SwingWorker;

import static com.crashlytics.tools.intellij.app.FormFactorMigrationConstants.ACCEPTED_MIGRATION_DIALOG_PREF_KEY;
import static com.crashlytics.tools.intellij.app.FormFactorMigrationConstants.FORM_FACTOR_MIGRATION_PREFS_NAME;

public class FormFactorMigrationUpdateWorker extends SwingWorker<Void, Void> {

    private final PreferencesStorage _preferencesStorage;
    private final Callback<Void> _callback;

    public FormFactorMigrationUpdateWorker(
        PreferencesStorage preferencesStorage,
        Callback<Void> callback
    ) {
        _preferencesStorage = preferencesStorage;
        _callback = callback;
    }

    @Override
    protected Void doInBackground() throws Exception {
        Preferences preferences = _preferencesStorage.blockingLoadPreferencesNamed(
                FORM_FACTOR_MIGRATION_PREFS_NAME
        );
        preferences.putBoolean(ACCEPTED_MIGRATION_DIALOG_PREF_KEY, true);
        // Committing after the put writes the changed object back through the same storage it was
        // loaded from.
        _preferencesStorage.blockingCommitPreferences(preferences, null);

        return null;
    }

    @Override
    protected void done() {
        try {
            // Surface any exception thrown in the background so it gets logged.
            get();
        } catch (Exception e) {
            DeveloperTools.logE("Failed to update form factor migration preferences.", e);
        }

        // The callback runs whether or not the write succeeded, and null is its only value.
        _callback.call(null);
    }
}
