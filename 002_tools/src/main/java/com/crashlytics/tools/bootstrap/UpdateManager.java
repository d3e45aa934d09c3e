package com.crashlytics.tools.bootstrap;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks for updates on its own thread and hands what it finds to the {@link Bootstrapper}: a
 * bootstrapper update is installed and the host asked to restart; a components update is loaded
 * at once if the components agree to be unloaded.
 */
public class UpdateManager {
    private static final Logger LOG = Logger.getLogger(UpdateManager.class.getName());

    private final Bootstrapper _bootstrapper;
    private final Timer _timer = new Timer("Crashlytics update check", true);
    private volatile UpdateFinder _updateFinder;

    public UpdateManager(Bootstrapper bootstrapper, UpdateFinder updateFinder) {
        _bootstrapper = bootstrapper;
        _updateFinder = updateFinder;
    }

    /**
     * The first check runs after delayMs, then one every intervalMs.
     */
    public void startUpdater(long delayMs, long intervalMs) {
        _timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkForUpdates();
            }
        }, delayMs, intervalMs);
    }

    public void setUpdateFinder(UpdateFinder updateFinder) {
        _updateFinder = updateFinder;
    }

    /**
     * Once an update is applied this manager stops: the host restarts, or the reloaded components
     * start their own.
     */
    public synchronized void checkForUpdates() {
        try {
            Update bootstrapperUpdate = _updateFinder.findBootstrapperUpdate();
            if (bootstrapperUpdate != null) {
                _bootstrapper.updateBootstrapper(bootstrapperUpdate);
                _timer.cancel();
                _bootstrapper.restartHostEnvironment();
                return;
            }

            Update componentsUpdate = _updateFinder.findComponentsUpdate();
            if (componentsUpdate != null) {
                if (_bootstrapper.requestUnload()) {
                    _bootstrapper.updateComponents(componentsUpdate);
                    _timer.cancel();
                } else {
                    _bootstrapper.cancelUnloadRequest();
                }
            }
        } catch (BootstrapException e) {
            LOG.log(Level.WARNING, "Crashlytics update failed", e);
        }
    }
}
