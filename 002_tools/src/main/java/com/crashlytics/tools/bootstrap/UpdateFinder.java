/*
 * Declares string constants for platform names, two product identifiers and three suffixes, plus
 * two lookups that each return an Update: one for the bootstrapper and one for its components.
 */
package com.crashlytics.tools.bootstrap;

public interface UpdateFinder {
    public final String PLATFORM_AS = "androidstudio";
    public final String PLATFORM_IJ = "intellij";
    public final String PLATFORM_ECLIPSE = "eclipse";

    public final String CRASHLYTICS_ID = "com.crashlytics.tools";
    public final String FABRIC_ID = "io.fabric.tools";

    public final String STAGING_ID = ".staging";
    public final String CANARY_ID = ".canary";
    public final String LABS_ID = ".labs";

    public Update findBootstrapperUpdate();
    public Update findComponentsUpdate();
}
