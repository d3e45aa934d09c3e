package com.crashlytics.api;

import java.util.Date;

import org.json.simple.JSONObject;

/**
 * One version of a kit's terms of service: its key, when it takes effect and its text as HTML.
 */
public class TermsOfService {

  public final String key;
  public final Date effectiveAt;
  public final String html;

  public TermsOfService(final JSONObject json) {
    key = (String) json.get("key");
    effectiveAt = ApiUtils.dateFromEpochSeconds((Long) json.get("effective_at"));
    html = (String) json.get("html");
  }
}
