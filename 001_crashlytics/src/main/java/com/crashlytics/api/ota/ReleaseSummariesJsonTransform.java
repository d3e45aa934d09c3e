/*
 * Builds ReleaseSummary objects from three JSON shapes, each passed to a different ReleaseSummary
 * constructor. List entries carry external id, receive and activity times, and versions nested
 * under "build_version". A single summary carries the install count, distribution time and flat
 * versions. An access summary carries only times, versions and "access_enabled_from". Count fields
 * are unboxed from Long, so every shape that reads a count needs that key present.
 */
package com.crashlytics.api.ota;

import com.crashlytics.api.ApiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ReleaseSummariesJsonTransform {

  private static final String EXTERNAL_ID = "external_id";
  private static final String INSTANCE_IDENTIFIER = "instance_identifier";
  private static final String TESTER_COUNT = "tester_count";
  private static final String TESTER_WITH_INSTALL_COUNT = "tester_with_install_count";
  private static final String OPEN_INVITATION_COUNT = "open_invitation_count";
  private static final String DISTRIBUTED_AT = "distributed_at";
  private static final String RECEIVED_AT = "received_at";
  private static final String LAST_ACTIVITY_AT = "last_activity_at";
  private static final String DISPLAY_VERSION = "display_version";
  private static final String BUILD_VERSION = "build_version";
  private static final String ACCESS_ENABLED_FROM = "access_enabled_from";

  /**
   * Each key maps to an array of summaries, and all arrays are flattened into one list in the
   * map's iteration order, dropping the keys. Example: {"a":[s1],"b":[s2,s3]} gives three
   * summaries. A null input returns null, not an empty list.
   */
  public List<ReleaseSummary> createReleaseSummariesFrom(JSONObject jsonObj) {
    if (jsonObj == null) {
      return null;
    }
    List<ReleaseSummary> releaseSummaries = new ArrayList<ReleaseSummary>();
    // Every value must be a JSONArray; any other value fails the cast.
    for (Object key : jsonObj.keySet()) {
      JSONArray releaseSummariesJson = (JSONArray) jsonObj.get(key);
      for (Object releaseSummaryObj : releaseSummariesJson) {
        JSONObject releaseSummaryJson = (JSONObject) releaseSummaryObj;
        releaseSummaries.add(createListReleaseSummaryFrom(releaseSummaryJson));
      }
    }
    return releaseSummaries;
  }

  public ReleaseSummary createListReleaseSummaryFrom(JSONObject jsonObj) {
    String externalId = (String) jsonObj.get(EXTERNAL_ID);
    String instanceIdentifier = (String) jsonObj.get(INSTANCE_IDENTIFIER);
    // A missing count throws NullPointerException on unboxing; the list form has no install count.
    long testerCount = (Long) jsonObj.get(TESTER_COUNT);
    long openInvitationCount = (Long) jsonObj.get(OPEN_INVITATION_COUNT);
    Date receivedAt = ApiUtils.dateFromEpochSeconds((Long) jsonObj.get(RECEIVED_AT));
    Date lastActivityAt = ApiUtils.dateFromEpochSeconds((Long) jsonObj.get(LAST_ACTIVITY_AT));
    // In list entries both version strings sit inside a nested "build_version" object, whose own
    // "build_version" key holds the build string.
    JSONObject buildVersionJson = (JSONObject) jsonObj.get(BUILD_VERSION);
    String displayVersion = (String) buildVersionJson.get(DISPLAY_VERSION);
    String buildVersion = (String) buildVersionJson.get(BUILD_VERSION);

    return new ReleaseSummary(
      externalId, instanceIdentifier, testerCount, openInvitationCount,
      receivedAt, lastActivityAt, displayVersion, buildVersion);
  }

  /**
   * The single form reads the versions flat from the summary object, unlike
   * createListReleaseSummaryFrom.
   */
  public ReleaseSummary createSingleReleaseSummaryFrom(JSONObject jsonObj) {
    String instanceIdentifier = (String) jsonObj.get(INSTANCE_IDENTIFIER);
    long testerCount = (Long) jsonObj.get(TESTER_COUNT);
    long testerWithInstallCount = (Long) jsonObj.get(TESTER_WITH_INSTALL_COUNT);
    long openInvitationCount = (Long) jsonObj.get(OPEN_INVITATION_COUNT);
    Date distributedAt = ApiUtils.dateFromEpochSeconds((Long) jsonObj.get(DISTRIBUTED_AT));
    String displayVersion = (String) jsonObj.get(DISPLAY_VERSION);
    String buildVersion = (String) jsonObj.get(BUILD_VERSION);

    return new ReleaseSummary(
            instanceIdentifier, testerCount, testerWithInstallCount, openInvitationCount,
            distributedAt, displayVersion, buildVersion);
  }

  /**
   * Only times, versions and the access source are read here; ReleaseSummary fills the counts with
   * its unset marker.
   */
  public ReleaseSummary createAccessReleaseSummaryFrom(JSONObject jsonObj) {
    String instanceIdentifier = (String) jsonObj.get(INSTANCE_IDENTIFIER);
    Date distributedAt = ApiUtils.dateFromEpochSeconds((Long) jsonObj.get(DISTRIBUTED_AT));
    String displayVersion = (String) jsonObj.get(DISPLAY_VERSION);
    String buildVersion = (String) jsonObj.get(BUILD_VERSION);
    String accessEnabledFrom = (String) jsonObj.get(ACCESS_ENABLED_FROM);

    return new ReleaseSummary(
            instanceIdentifier, distributedAt, displayVersion, buildVersion, accessEnabledFrom);
  }
}
