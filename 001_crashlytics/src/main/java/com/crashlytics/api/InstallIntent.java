package com.crashlytics.api;

import org.json.simple.JSONObject;

/**
 * A kit the user asked on the web to install; bundleIdentifier is the kit's package name.
 */
public class InstallIntent {

  public final String bundleIdentifier;

  public InstallIntent(final JSONObject json) {
    bundleIdentifier = (String) json.get("bundle_identifier");
  }

  @Override
  public String toString() {
    return "InstallIntent " + bundleIdentifier;
  }
}
