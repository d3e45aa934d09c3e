package com.crashlytics.tools.bootstrap;

/**
 * An update an {@link UpdateFinder} found, for the bootstrapper or for the components.
 */
public interface Update {
    public String getUpdateVersion();
}
