package com.crashlytics.api;

import java.util.Date;

import org.json.simple.JSONObject;

/**
 * The user's acceptance of the terms of service with the given key, and when it was last made.
 */
public class Agreement {

  public final String termsOfServiceKey;
  public final Date updatedAt;

  public Agreement(final JSONObject json) {
    termsOfServiceKey = (String) json.get("terms_of_service_key");
    updatedAt = ApiUtils.dateFromEpochSeconds((Long) json.get("updated_at"));
  }
}
