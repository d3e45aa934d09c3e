package com.crashlytics.api;

/**
 * Identifies one build of an app for beta distribution: the app, its package and the build's
 * instance identifier and versions.
 */
public class AppRelease {

  public final String appName;
  public final String packageName;
  public final String instanceIdentifier;
  public final String displayVersion;
  public final String buildVersion;

  public AppRelease(final String appName, final String packageName, final String instanceIdentifier,
                    final String displayVersion, final String buildVersion) {
    this.appName = appName;
    this.packageName = packageName;
    this.instanceIdentifier = instanceIdentifier;
    this.displayVersion = displayVersion;
    this.buildVersion = buildVersion;
  }

  @Override
  public String toString() {
    return appName + " (" + packageName + ") " + displayVersion + " (" + buildVersion + ") " + instanceIdentifier;
  }
}
