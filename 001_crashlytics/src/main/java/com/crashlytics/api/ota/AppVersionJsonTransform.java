package com.crashlytics.api.ota;

import org.json.simple.JSONObject;

/**
 * Turns an entry of the versions JSON into an AppVersion.
 */
public class AppVersionJsonTransform {

  private static final String DISPLAY_VERSION = "display_version";
  private static final String BUILD_VERSION = "build_version";

  public AppVersion transform(final JSONObject jsonObject) {
    return new AppVersion((String) jsonObject.get(DISPLAY_VERSION), (String) jsonObject.get(BUILD_VERSION));
  }
}
