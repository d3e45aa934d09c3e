/*
 * Reads an organization from a JSON object using key names shared with WebApi. It keeps the
 * Android app count and an unmodifiable copy of the enrollments map. enrollmentsEqual lets a
 * caller check whether newly fetched enrollments differ from the stored ones, and
 * isBetaDistibutionEnabled reads one flag from the same map.
 */
package com.crashlytics.api;

import com.google.common.base.Objects;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * An organization of the user, read from the organizations JSON. Two organizations are equal when
 * their id and API key are.
 */
public class Organization {

  private static final String JSON_ORG_ENROLLMENTS = "enrollments";
  private static final String BETA_DISTRIBUTION_ENROLLMENT = "beta_distribution";

  private final String _id;
  private final String _name;
  private final String _apiKey;
  private final String _buildSecret;
  private final int _appCount;
  private final Map<String, Object> _enrollments;

  @SuppressWarnings("unchecked")
  public Organization(final JSONObject json) {
    _id = (String) json.get(WebApi.JSON_ORG_ID);
    _name = (String) json.get(WebApi.JSON_ORG_NAME);
    _apiKey = (String) json.get(WebApi.JSON_ORG_API_KEY);
    _buildSecret = (String) json.get(WebApi.JSON_ORG_BUILD_SECRET);
    // apps_counts holds one count per platform; this plugin shows the Android one.
    final JSONObject appsCounts = (JSONObject) json.get(WebApi.JSON_ORG_APPS_COUNTS);
    // Read as Number so that any numeric JSON type works. For example, an "android" value of 3
    // gives 3. A missing apps_counts object or a missing android entry gives 0.
    final Number androidCount = appsCounts == null ? null : (Number) appsCounts.get(WebApi.JSON_PLATFORM_ANDROID);
    _appCount = androidCount == null ? 0 : androidCount.intValue();
    final JSONObject enrollments = (JSONObject) json.get(JSON_ORG_ENROLLMENTS);
    // Never null: an empty map when enrollments is absent, which the methods below rely on. The
    // copy is separate from the JSON object.
    _enrollments = enrollments == null
        ? Collections.<String, Object>emptyMap()
        : Collections.unmodifiableMap(new HashMap<String, Object>(enrollments));
  }

  public String getId() {
    return _id;
  }

  public String getName() {
    return _name;
  }

  public String getApiKey() {
    return _apiKey;
  }

  public String getBuildSecret() {
    return _buildSecret;
  }

  public int getAppCount() {
    return _appCount;
  }

  public Map<String, Object> getEnrollments() {
    return _enrollments;
  }

  /**
   * A missing map counts as empty.
   */
  public boolean enrollmentsEqual(final Map<String, Object> enrollments) {
    // Map.equals compares entries regardless of order. A null argument therefore equals an
    // organization that has no enrollments.
    return _enrollments.equals(enrollments == null ? Collections.<String, Object>emptyMap() : enrollments);
  }

  public boolean isBetaDistibutionEnabled() {
    // Only Boolean.TRUE enables the feature. A missing key, false, or the string "true" all give
    // false.
    return Boolean.TRUE.equals(_enrollments.get(BETA_DISTRIBUTION_ENROLLMENT));
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof Organization)) {
      return false;
    }
    final Organization other = (Organization) o;
    // Name, build secret, app count and enrollments are ignored, and hashCode uses the same two
    // fields.
    return Objects.equal(_id, other._id) && Objects.equal(_apiKey, other._apiKey);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(_id, _apiKey);
  }

  @Override
  public String toString() {
    return _name + " (" + _id + ")";
  }
}
