package com.crashlytics.tools.ide.android;

/**
 * Something that can look for plugin and component updates on request, outside its regular
 * schedule.
 */
public interface UpdateChecker {

    /**
     * Checks for updates now.
     */
    void checkForUpdatesImmediately();
}
