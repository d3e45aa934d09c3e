package com.crashlytics.tools.bootstrap;

/**
 * The host side of the plugin: loads and unloads the components and applies the updates an
 * {@link UpdateManager} finds.
 */
public interface Bootstrapper {
    public void loadComponents() throws BootstrapException;
    public void unloadComponents() throws BootstrapException;

    /**
     * Asks the loaded components whether they may be unloaded now.
     */
    public boolean requestUnload();

    /**
     * Withdraws a request made through requestUnload.
     */
    public void cancelUnloadRequest();

    /**
     * Installs a new version of the bootstrapper itself; it takes effect after a restart.
     */
    public void updateBootstrapper(Update update) throws BootstrapException;

    /**
     * Replaces the components with the update's and loads them again.
     */
    public void updateComponents(Update update) throws BootstrapException;

    /**
     * Asks the user to restart the host, so that a new bootstrapper is loaded.
     */
    public void restartHostEnvironment();
}
