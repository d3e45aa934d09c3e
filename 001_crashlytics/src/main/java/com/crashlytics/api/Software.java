/*
 * Holds a bundle identifier, latest version and download URL. It can only be created through
 * createFromJSON because the constructor is private, and it offers no setters.
 */
package com.crashlytics.api;

import org.json.simple.JSONObject;

/**
 * A downloadable update of a plugin or SDK, as the integrations and SDK lookups return it.
 */
public class Software {

  private final String _bundleId;
  private final String _latestVersion;
  private final String _downloadUrl;

  private Software(final String bundleId, final String latestVersion, final String downloadUrl) {
    _bundleId = bundleId;
    _latestVersion = latestVersion;
    _downloadUrl = downloadUrl;
  }

  public static Software createFromJSON(final JSONObject json) {
    // A missing key gives a null field. A value that is not a string makes the cast throw
    // ClassCastException.
    return new Software((String) json.get("bundle_identifier"), (String) json.get("latest_version"),
        (String) json.get("download_url"));
  }

  public String getBundleId() {
    return _bundleId;
  }

  public String getLatestVersion() {
    return _latestVersion;
  }

  public String getDownloadUrl() {
    return _downloadUrl;
  }

  @Override
  public String toString() {
    // A null field prints as "null".
    return _bundleId + " " + _latestVersion;
  }
}
