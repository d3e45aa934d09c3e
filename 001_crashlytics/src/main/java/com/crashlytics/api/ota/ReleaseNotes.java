package com.crashlytics.api.ota;

import org.json.simple.JSONObject;

public class ReleaseNotes {

  public enum Format {
    TEXT, MARKDOWN
  }

  private final Format format;
  private final String body;

  /**
   * Reads "format" and "body" directly from this object, not from a nested "release_notes".
   */
  public ReleaseNotes(final JSONObject jsonObject) {
    this((String)jsonObject.get("format"), (String)jsonObject.get("body"));
  }

  public ReleaseNotes(final String format, final String body) {
    // Matches case-insensitively, e.g. "markdown" gives MARKDOWN. Null throws
    // NullPointerException; an unknown name throws IllegalArgumentException.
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
