/*
 * Answers and records whether the form-factor migration dialog was accepted, caching the answer in
 * memory after the first storage read or write. Both methods deliver their result through a
 * callback. The callback is posted with invokeLater when the cache suffices, or called from a
 * SwingWorker's done otherwise. Either way callers get the answer later on the event dispatch
 * thread, never during the call.
 */
package com.crashlytics.tools.intellij.app;

import com.crashlytics.api.storage.preferences.PreferencesStorage;
import com.crashlytics.tools.utils.Callback;
import com.google.common.base.Optional;

import javax.swing.SwingUtilities;

public class ToolWindowMigrationManager {

    private final PreferencesStorage _preferencesStorage;
    /**
     * Absent until a check or an acceptance completes, and after that it holds the last known
     * answer.
     */
    private Optional<Boolean> _optionalCachedMigrationAccepted = Optional.absent();

    public ToolWindowMigrationManager(PreferencesStorage preferencesStorage) {
        _preferencesStorage = preferencesStorage;
    }

    /**
     * Passes to the callback whether the migration dialog has already been accepted.
     */
    public void checkIfMigrationAccepted(final Callback<Boolean> callback) {
        if (_optionalCachedMigrationAccepted.isPresent()) {
            // Posting the cached answer keeps the callback asynchronous, just as on the worker
            // path.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    callback.call(_optionalCachedMigrationAccepted.get());
                }
            });
            return;
        }

        FormFactorMigrationCheckWorker worker =
                new FormFactorMigrationCheckWorker(
                        _preferencesStorage,
                        new Callback<Boolean>() {
                            @Override
                            public void call(Boolean migrationAccepted) {
                                // Runs in the worker's done, so the cache is only written on the
                                // event dispatch thread.
                                _optionalCachedMigrationAccepted =
                                        Optional.of(migrationAccepted);
                                callback.call(migrationAccepted);
                            }
                        }
                );

        worker.execute();
    }

    public void onMigrationAccepted(final Callback<Void> onAcceptanceRecorded) {
        // An absent cache counts as not accepted, so the first call writes the flag even if
        // storage already holds true.
        boolean previouslyAccepted = _optionalCachedMigrationAccepted.or(false);

        if (previouslyAccepted) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    onAcceptanceRecorded.call(null);
                }
            });
            return;
        }

        FormFactorMigrationUpdateWorker worker =
                new FormFactorMigrationUpdateWorker(
                        _preferencesStorage,
                        new Callback<Void>() {
                            @Override
                            public void call(Void element) {
                                // The update worker calls back even after a failed write, so the
                                // cache becomes true in that case as well.
                                _optionalCachedMigrationAccepted =
                                        Optional.of(true);
                                onAcceptanceRecorded.call(null);
                            }
                        }
                );

        worker.execute();
    }

}
