package com.crashlytics.api.ota;

import java.util.Comparator;

/**
 * Orders people as Person.compareTo does: by name, unnamed last, then by email.
 */
public class PersonComparator implements Comparator<Person> {
  @Override
  public int compare(final Person lhs, final Person rhs) {
    return lhs.compareTo(rhs);
  }
}
