/*
 * Turns JSON objects from the release endpoints into Release objects and the Person, PersonGroup,
 * PersonEvent and PersonInvitation values inside them. createReleaseFrom and
 * createAccessReleaseFrom share the people and groups parsing. They differ in which
 * ReleaseSummariesJsonTransform method reads the summary, and in whether authorized devices are
 * kept. Missing "entries", "groups" and "events" arrays become empty lists, but each person needs
 * "devices" and "invitation". Integers are cast to Long because json-simple parses JSON integers
 * as Long.
 */
package com.crashlytics.api.ota;

import com.crashlytics.api.ApiUtils;
import com.crashlytics.tools.utils.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ReleaseJsonTransform {

  private static final String SUMMARY = "summary";
  private static final String AUTHORIZED_DEVICES = "authorized_devices";
  private static final String ENTRIES = "entries";
  private static final String GROUPS = "groups";
  private static final String SUMMARY_LINK = "summary_link";

  private static final String ID = "id";
  private static final String EMAIL_STATUS = "email_status";
  private static final String INVITATION_ID = "invitation_id";
  private static final String OVERALL_STATUS_MODIFIED_AT = "overall_status_modified_at";
  private static final String EMAIL = "email";
  private static final String EVENTS = "events";
  private static final String NAME = "name";
  private static final String OVERALL_STATUS = "overall_status";
  private static final String DEVICES = "devices";
  private static final String INVITATION = "invitation";
  private static final String ACCESS = "access";
  private static final String DELETION_STATUS = "deletion_status";

  private static final String STATUS = "status";
  private static final String MODIFIED_AT = "modified_at";
  private static final String EVENT = "event";
  private static final String EVENT_AT = "event_at";
  private static final String BUILD_INSTANCE_ID = "build_instance_id";

  /**
   * Summary parsing is delegated here so release and summary endpoints read summaries the same
   * way.
   */
  private final ReleaseSummariesJsonTransform releaseSummaryTransform = new ReleaseSummariesJsonTransform();

  public Release createReleaseFrom(final JSONObject releaseJson) {
    if (releaseJson == null) {
      return null;
    }

    // The "summary" object is required: both the summary parse and the summary_link read
    // dereference it.
    JSONObject summaryJson = (JSONObject) releaseJson.get(SUMMARY);
    ReleaseSummary summary = releaseSummaryTransform.createSingleReleaseSummaryFrom(summaryJson);
    // A json-simple JSONArray is a List, so the cast works but the element types are not checked.
    // A missing array is null and makes the Release constructor throw when it copies it.
    List<String> authorizedDevices = (JSONArray) releaseJson.get(AUTHORIZED_DEVICES);
    List<Person> people = createPeopleFrom(releaseJson);

    return new Release(summary, authorizedDevices, people, createGroupsFrom(releaseJson),
        (String) summaryJson.get(SUMMARY_LINK));
  }

  public Release createAccessReleaseFrom(final JSONObject releaseJson) {
    if (releaseJson == null) {
      return null;
    }

    JSONObject summaryJson = (JSONObject) releaseJson.get(SUMMARY);
    ReleaseSummary summary = releaseSummaryTransform.createAccessReleaseSummaryFrom(summaryJson);
    List<Person> people = createPeopleFrom(releaseJson);

    // Access releases carry no authorized devices, so an empty list stands in to satisfy the
    // Release constructor's copy.
    return new Release(summary, Collections.<String>emptyList(), people, createGroupsFrom(releaseJson),
        (String) summaryJson.get(SUMMARY_LINK));
  }

  /**
   * Also reads the testers JSON, whose "entries" are every tester of the organization.
   */
  public List<Person> createPeopleFrom(final JSONObject releaseJson) {
    List<Person> people = new ArrayList<Person>();

    // Without an "entries" array the result is an empty list, not null.
    JSONArray peopleJson = (JSONArray) releaseJson.get(ENTRIES);
    if (peopleJson != null) {
      for (Object obj : peopleJson) {
        JSONObject personJson = (JSONObject) obj;
        people.add(createPersonFrom(personJson));
      }
    }

    return people;
  }

  /**
   * Used for the release's "groups" and a person's; a missing array yields an empty list.
   */
  private List<PersonGroup> createGroupsFrom(final JSONObject jsonObject) {
    List<PersonGroup> groups = new ArrayList<PersonGroup>();
    JSONArray groupsJson = (JSONArray) jsonObject.get(GROUPS);
    if (groupsJson != null) {
      for (Object obj : groupsJson) {
        groups.add(new PersonGroup((JSONObject) obj));
      }
    }
    return groups;
  }

  private Person createPersonFrom(final JSONObject jsonObject) {
    // Ids arrive as Long and are turned into strings; a missing id reaches NumberUtils.toString as
    // null.
    String testerId = NumberUtils.toString((Long)jsonObject.get(ID));
    String emailStatus = (String)jsonObject.get(EMAIL_STATUS);
    String invitationId = NumberUtils.toString((Long)jsonObject.get(INVITATION_ID));
    Date overallStatusModifiedAt = ApiUtils.dateFromEpochSeconds((Long)jsonObject.get(OVERALL_STATUS_MODIFIED_AT));
    String email = (String)jsonObject.get(EMAIL);

    List<PersonEvent> events = new ArrayList<PersonEvent>();
    JSONArray eventsJson = (JSONArray) jsonObject.get(EVENTS);
    if (eventsJson != null) {
      for (Object obj : eventsJson) {
        JSONObject eventJson = (JSONObject) obj;
        events.add(createPersonEventFrom(eventJson));
      }
    }

    String name = (String)jsonObject.get(NAME);
    String overallStatus = (String)jsonObject.get(OVERALL_STATUS);
    String access = (String)jsonObject.get(ACCESS);

    JSONArray devicesJson = (JSONArray)jsonObject.get(DEVICES);
    // Unlike "events", "devices" must be present, because size() is called on it directly.
    List<Device> devices = new ArrayList<Device>(devicesJson.size());
    for (Object obj : devicesJson) {
      JSONObject deviceJson = (JSONObject) obj;
      devices.add(new Device(deviceJson));
    }

    JSONObject invitationJson = (JSONObject)jsonObject.get(INVITATION);
    // "invitation" must be present too, since createPersonInvitationFrom reads from it without a
    // null check.
    PersonInvitation invitation = createPersonInvitationFrom(invitationJson);

    return new Person(
        testerId,
        emailStatus,
        invitationId,
        overallStatusModifiedAt,
        email,
        events,
        name,
        overallStatus,
        devices,
        invitation,
        access,
        createGroupsFrom(jsonObject),
        (String)jsonObject.get(DELETION_STATUS)
    );
  }

  private PersonEvent createPersonEventFrom(final JSONObject jsonObject) {
    String event = (String)jsonObject.get(EVENT);
    Date eventAt = ApiUtils.dateFromEpochSeconds((Long)jsonObject.get(EVENT_AT));
    String buildInstanceId = (String)jsonObject.get(BUILD_INSTANCE_ID);
    return new PersonEvent(event, eventAt, buildInstanceId);
  }

  private PersonInvitation createPersonInvitationFrom(final JSONObject jsonObject) {
    // Unboxing requires "id" to be present; a missing id throws NullPointerException.
    long id = (Long)jsonObject.get(ID);
    String status = (String)jsonObject.get(STATUS);
    Date modifiedAt = ApiUtils.dateFromEpochSeconds((Long)jsonObject.get(MODIFIED_AT));
    return new PersonInvitation(id, status, modifiedAt);
  }
}
