package com.crashlytics.api.ota;

/**
 * A version of the app that testers have installed.
 */
public class AppVersion {

  public final String displayVersion;
  public final String buildVersion;

  public AppVersion(final String displayVersion, final String buildVersion) {
    this.displayVersion = displayVersion;
    this.buildVersion = buildVersion;
  }
}
