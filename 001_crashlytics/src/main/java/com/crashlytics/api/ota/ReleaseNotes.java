/*
 * Holds a release-notes body together with its format, built from either the server's JSON object
 * or two strings.
 */
package com.crashlytics.api.ota;

import org.json.simple.JSONObject;

public class ReleaseNotes {

  public enum Format {
    TEXT, MARKDOWN
  }

  private final Format format;
  private final String body;

  /**
   * Reads "format" and "body" from the nested "release_notes" object, as ReleaseNotesJsonTransform
   * does.
   */
  public ReleaseNotes(final JSONObject jsonObject) {
    this((String)((JSONObject)jsonObject.get("release_notes")).get("format"),
        (String)((JSONObject)jsonObject.get("release_notes")).get("body"));
  }

  public ReleaseNotes(final String format, final String body) {
    // The format is matched by enum name after upper-casing, so "markdown" gives MARKDOWN. An
    // unknown value throws IllegalArgumentException, and null throws NullPointerException.
    this.format = Format.valueOf(format.toUpperCase());
    this.body = body;
  }

  public Format getFormat() {
    return format;
  }

  public String getBody() {
    return body;
  }

}
