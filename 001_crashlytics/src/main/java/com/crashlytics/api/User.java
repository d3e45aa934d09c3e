package com.crashlytics.api;

import org.json.simple.JSONObject;

/**
 * The logged-in user, read from the session JSON that login returns and that is saved as
 * User.json.
 */
public class User {

  private final String _token;
  private final String _email;
  private final String _name;

  public User(final JSONObject json) {
    _token = (String) json.get(WebApi.JSON_SESSION_TOKEN);
    _email = (String) json.get(WebApi.JSON_USER_EMAIL);
    _name = (String) json.get(WebApi.JSON_USER_NAME);
  }

  public String getToken() {
    return _token;
  }

  public String getEmail() {
    return _email;
  }

  public String getName() {
    return _name;
  }

  /**
   * Name and email only; the token is left out of logs.
   */
  @Override
  public String toString() {
    return _name + " <" + _email + ">";
  }
}
