package com.crashlytics.api;

import com.google.common.base.Optional;

import java.io.IOException;

import org.json.simple.JSONObject;

/**
 * GETs a JSON object from a URL of the web API.
 */
public interface RestfulService {
  /**
   * Absent when the reply is not a 2xx JSON object.
   */
  Optional<JSONObject> get(String url) throws IOException, AuthenticationException;
}
