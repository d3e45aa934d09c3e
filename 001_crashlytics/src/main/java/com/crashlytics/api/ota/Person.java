package com.crashlytics.api.ota;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Sorted by lowercase name with unnamed people last, then by lowercase email. Two different people
 * with equal name and email compare as 0, so a sorted set keeps only one of them.
 */
public class Person implements Comparable<Person> {

  public final String testerId;
  public final String access;
  public final String emailStatus;
  public final String invitationId;
  public final Date overallStatusModifiedAt;
  public final String email;
  public final List<PersonEvent> events;
  public final String name;
  public final String overallStatus;
  public final List<Device> devices;
  public final PersonInvitation invitation;
  /**
   * The only mutable state. It starts as isAccessEnabled() and then follows the UI selection.
   */
  private boolean _selected;

  private static final String ACCEPTED = "accepted";
  private static final String ENABLED = "enabled";

  /**
   * Bare entry with no tester or invitation id and an empty name. Access is "enabled", so it
   * starts selected.
   */
  public Person(String email) {
    this(null, null, null, null, email, Collections.<PersonEvent>emptyList(), "", null, Collections.<Device>emptyList(), null, ENABLED);
  }

  public Person(String testerId, String emailStatus, String invitationId, Date overallStatusModifiedAt, String email,
                List<PersonEvent> events, String name, String overallStatus, List<Device> devices, PersonInvitation invitation, String access) {
    this.testerId = testerId;
    this.emailStatus = emailStatus;
    this.invitationId = invitationId;
    this.overallStatusModifiedAt = overallStatusModifiedAt;
    this.email = email;
    // Copied and wrapped so later changes to the caller's lists have no effect. events and devices
    // must not be null.
    this.events = Collections.unmodifiableList(new ArrayList<PersonEvent>(events));
    this.name = name;
    this.overallStatus = overallStatus;
    this.devices = Collections.unmodifiableList(new ArrayList<Device>(devices));
    this.invitation = invitation;
    this.access = access;
    this._selected = isAccessEnabled();
  }

  public boolean isSelected() {
    return this._selected;
  }

  public void setSelected(final boolean selected) {
    this._selected = selected;
  }

  public boolean isTester() {
    return testerId != null;
  }

  /**
   * A pending invitation has an invitation id but no tester id. Once a tester id exists, isTester
   * wins.
   */
  public boolean isInvitation() {
    return (testerId == null) && (invitationId != null);
  }

  public boolean isAccessEnabled() {
    return ENABLED.equals(access);
  }

  public boolean isStatusAccepted() {
    return ACCEPTED.equals(overallStatus);
  }

  @Override
  public int compareTo(Person person) {
    String lhsName = getNameForComparison();
    String rhsName = person.getNameForComparison();
    // An empty name sorts after any non-empty one.
    if (lhsName.isEmpty() && !rhsName.isEmpty()) {
      return 1;
    }
    if (!lhsName.isEmpty() && rhsName.isEmpty()) {
      return -1;
    }
    int nameComparison = lhsName.compareTo(rhsName);
    if (nameComparison == 0) {
      String lhsEmail = getEmailForComparison();
      String rhsEmail = person.getEmailForComparison();
      return lhsEmail.compareTo(rhsEmail);
    }
    return nameComparison;
  }

  private String getNameForComparison() {
    return name == null ? "" : name.toLowerCase();
  }

  private String getEmailForComparison() {
    return email == null ? "" : email.toLowerCase();
  }
}
