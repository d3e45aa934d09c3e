/*
 * Holds an app's identity strings in public final fields, set once by the constructor exactly as
 * passed, with no checks, so any of them may be null.
 */
package com.crashlytics.api;

public class AppData {

  public final String packageName;
  public final String instanceIdentifier;
  public final String displayVersion;
  public final String buildVersion;

  public AppData(String packageName,
                 String instanceIdentifier,
                 String displayVersion,
                 String buildVersion)
  {
    this.packageName = packageName;
    this.instanceIdentifier = instanceIdentifier;
    this.displayVersion = displayVersion;
    this.buildVersion = buildVersion;
  }

}
