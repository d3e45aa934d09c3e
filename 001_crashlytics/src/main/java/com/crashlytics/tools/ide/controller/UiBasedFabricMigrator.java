/*
 * Starts a background update check each time the window is activated, unless one is still running.
 * The worker refreshes the legacy user through the web API and, if a user is still signed in, runs
 * an immediate update check. When the check ran, done moves the window to the Fabric migration
 * page unless that page is already showing. An instance acts only once it is registered as a
 * window listener.
 */
package com.crashlytics.tools.ide.controller;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.android.UpdateChecker;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.FabricMigrationPage;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class UiBasedFabricMigrator extends WindowAdapter
{
    private final UpdateChecker _updateChecker;
    private final AppWindow _appWindow;
    /**
     * Most recent worker, null before the first activation.
     */
    private CheckForUpdates _updateWorker;

    public UiBasedFabricMigrator(UpdateChecker updateChecker, AppWindow appWindow) {
        _updateChecker = updateChecker;
        _appWindow = appWindow;
    }

    public class CheckForUpdates extends SwingWorker<Boolean, Boolean> {
        @Override
        protected Boolean doInBackground() throws Exception {
            // Tell the api to refresh the legacy user
            DeveloperTools.getWebApi().refreshLegacyUser();
            // Only check for updates when there is still a current user
            if(DeveloperTools.getWebApi().getCurrentUser() != null) {
                _updateChecker.checkForUpdatesImmediately();
                return true;
            }

            return false;
        }

        @Override
        public void done() {
            try {
                // get returns doInBackground's result: true only when a current user remained and
                // the update check ran.
                boolean isUpgrading = get();
                // The page id check prevents transitioning again when the migration page is
                // already current.
                if(isUpgrading && !"FabricMigrationPage".equals(_appWindow.getCurrentPage().getId())) {
                    FabricMigrationPage.transitionToThisPage(_appWindow.getCurrentPage());
                }
            }
            catch (InterruptedException e) {
                DeveloperTools.logW("Crashlytics was interrupted when checking for updates.", e);
            }
            catch (ExecutionException e) {
                DeveloperTools.logW("Crashlytics ran into a problem checking for updates.", e);
            }
        }
    }

    @Override
    public void windowActivated(WindowEvent windowEvent)
    {
        // Starting a worker only when none exists or the last one finished keeps repeated
        // activations from stacking concurrent checks.
        if( _updateWorker == null || _updateWorker.isDone() || _updateWorker.isCancelled() )
        {
            _updateWorker = new CheckForUpdates();
            _updateWorker.execute();
        }
    }
}
