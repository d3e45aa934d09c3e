/*
 * Reads the nested "release_notes" object into ReleaseNotes. It returns null when the input or
 * that key is missing.
 */
package com.crashlytics.api.ota;

import org.json.simple.JSONObject;

public class ReleaseNotesJsonTransform {

  private static final String RELEASE_NOTES = "release_notes";
  private static final String FORMAT = "format";
  private static final String BODY = "body";

  public ReleaseNotes createReleaseNotesFrom(final JSONObject jsonObj) {
    if (jsonObj == null) {
      return null;
    }

    JSONObject releaseNotes = (JSONObject)jsonObj.get(RELEASE_NOTES);
    // Only this check keeps a missing key from reaching ReleaseNotes, whose JSON constructor would
    // throw.
    if (releaseNotes != null) {
      String format = (String)releaseNotes.get(FORMAT);
      String body = (String)releaseNotes.get(BODY);
      return new ReleaseNotes(format, body);
    }
    return null;
  }
}
