/*
 * Models one entry in a release's people list: a tester, a pending invitation, or a bare email
 * that can still be invited. It also tracks whether the entry is selected for a distribution.
 * Selection combines the entry's own flag, which starts from the access value, with a set of
 * selected groups that hold it. Lists passed in are copied into unmodifiable lists. The natural
 * order sorts by case-folded name with nameless entries last, then by email.
 */
package com.crashlytics.api.ota;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Person implements Comparable<Person>, DistributionSelectableItem {

  public final String testerId;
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
   * The groups the tester belongs to.
   */
  public final List<PersonGroup> groups;
  /**
   * Non-null for a deleted tester; it is then the status shown.
   */
  public final String deletionStatus;
  /**
   * Kept apart from the final fields because setAccess can change it later; isAccessEnabled reads
   * it on every call.
   */
  private String _access;
  /**
   * Selected groups that hold this person selected.
   */
  private final Set<PersonGroup> _lockedByGroups = new HashSet<PersonGroup>();
  /**
   * Starts as isAccessEnabled() and then follows the UI selection.
   */
  private boolean _selected;

  private static final String ACCEPTED = "accepted";
  private static final String ENABLED = "enabled";

  public Person(String email) {
    // Builds a not-yet-tester with empty lists, an empty name and access "enabled", so it starts
    // selected.
    this(null, null, null, null, email, Collections.<PersonEvent>emptyList(), "", null, Collections.<Device>emptyList(), null, ENABLED,
        Collections.<PersonGroup>emptyList(), null);
  }

  /**
   * Like Person(email), named by first and last name, as a CSV import gives them.
   */
  public Person(String firstName, String lastName, String email) {
    // Trimming drops the joining space when one part is empty: "Ann" and "" give "Ann".
    this(null, null, null, null, email, Collections.<PersonEvent>emptyList(), (firstName + " " + lastName).trim(), null,
        Collections.<Device>emptyList(), null, ENABLED, Collections.<PersonGroup>emptyList(), null);
  }

  public Person(String testerId, String emailStatus, String invitationId, Date overallStatusModifiedAt, String email,
                List<PersonEvent> events, String name, String overallStatus, List<Device> devices, PersonInvitation invitation, String access,
                List<PersonGroup> groups, String deletionStatus) {
    this.testerId = testerId;
    this.emailStatus = emailStatus;
    this.invitationId = invitationId;
    this.overallStatusModifiedAt = overallStatusModifiedAt;
    this.email = email;
    // Copies the list, so later changes to the caller's list do not show here; a null list throws
    // NullPointerException.
    this.events = Collections.unmodifiableList(new ArrayList<PersonEvent>(events));
    this.name = name;
    this.overallStatus = overallStatus;
    this.devices = Collections.unmodifiableList(new ArrayList<Device>(devices));
    this.invitation = invitation;
    this._access = access;
    this.groups = Collections.unmodifiableList(new ArrayList<PersonGroup>(groups));
    this.deletionStatus = deletionStatus;
    // The entry starts selected only when access is exactly "enabled"; a later setAccess does not
    // change this flag.
    this._selected = isAccessEnabled();
  }

  /**
   * A person held by a selected group counts as selected.
   */
  @Override
  public boolean isSelected() {
    // Example: after setSelected(false), a person still held by one group stays selected until
    // removeLockedByGroup empties the set.
    return this._selected || !_lockedByGroups.isEmpty();
  }

  public void setSelected(final boolean selected) {
    this._selected = selected;
  }

  @Override
  public boolean isTester() {
    return testerId != null;
  }

  @Override
  public boolean isGroup() {
    return false;
  }

  /**
   * The tester id, or for anyone not yet a tester the email to invite.
   */
  @Override
  public String getIdentifier() {
    return isTester() ? testerId : email;
  }

  /**
   * Only a person with a device has details to show.
   */
  @Override
  public boolean isExpandable() {
    return !devices.isEmpty();
  }

  public void addLockedByGroup(PersonGroup group) {
    // The set keeps a group once, judged by PersonGroup's equals and hashCode, so one remove
    // releases it even after repeated adds.
    _lockedByGroups.add(group);
  }

  public void removeLockedByGroup(PersonGroup group) {
    _lockedByGroups.remove(group);
  }

  public boolean isDeleted() {
    return deletionStatus != null;
  }

  public String getAccess() {
    return _access;
  }

  public void setAccess(String access) {
    this._access = access;
  }

  public boolean isInvitation() {
    // A tester that also carries an invitation id does not count as an invitation.
    return (testerId == null) && (invitationId != null);
  }

  public boolean isAccessEnabled() {
    return ENABLED.equals(_access);
  }

  public boolean isStatusAccepted() {
    return ACCEPTED.equals(overallStatus);
  }

  @Override
  public int compareTo(Person person) {
    // Nameless entries sort after named ones: "bob" against "" returns -1.
    String lhsName = getNameForComparison();
    String rhsName = person.getNameForComparison();
    if (lhsName.isEmpty() && !rhsName.isEmpty()) {
      return 1;
    }
    if (!lhsName.isEmpty() && rhsName.isEmpty()) {
      return -1;
    }
    // When names tie ("Ann" against "ann", or two empty names), the lower-cased emails decide.
    int nameComparison = lhsName.compareTo(rhsName);
    if (nameComparison == 0) {
      String lhsEmail = getEmailForComparison();
      String rhsEmail = person.getEmailForComparison();
      return lhsEmail.compareTo(rhsEmail);
    }
    return nameComparison;
  }

  private String getNameForComparison() {
    // A null name counts as empty, so it takes the nameless, sort-last branch.
    return name == null ? "" : name.toLowerCase();
  }

  private String getEmailForComparison() {
    return email == null ? "" : email.toLowerCase();
  }
}
