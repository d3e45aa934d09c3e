/*
 * Comparator for sorting lists of people by overallStatusModifiedAt.
 */
package com.crashlytics.api.ota;

import java.util.Comparator;

/**
 * Latest status change first; people without one last.
 */
public class PersonModifiedAtComparator implements Comparator<Person> {
  @Override
  public int compare(final Person lhs, final Person rhs) {
    if (lhs.overallStatusModifiedAt == null || rhs.overallStatusModifiedAt == null) {
      // Only one date null: that side gets 1, so it sorts after; both null gives 0.
      return (lhs.overallStatusModifiedAt == null ? 1 : 0) - (rhs.overallStatusModifiedAt == null ? 1 : 0);
    }
    // Arguments are swapped, so newer dates come first.
    return rhs.overallStatusModifiedAt.compareTo(lhs.overallStatusModifiedAt);
  }
}
