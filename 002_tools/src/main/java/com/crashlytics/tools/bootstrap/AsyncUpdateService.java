package com.crashlytics.tools.bootstrap;

/**
 * An {@link UpdateManager} that can also be asked to check at once, without waiting for the
 * check.
 */
public class AsyncUpdateService extends UpdateManager {
    public AsyncUpdateService(Bootstrapper bootstrapper, UpdateFinder updateFinder) {
        super(bootstrapper, updateFinder);
    }

    public void immediatelyCheckForUpdates() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                checkForUpdates();
            }
        }, "Crashlytics immediate update check").start();
    }
}
