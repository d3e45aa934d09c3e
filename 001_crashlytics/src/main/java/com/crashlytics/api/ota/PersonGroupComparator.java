/*
 * Comparator that sorts groups alphabetically by name.
 */
package com.crashlytics.api.ota;

import java.util.Comparator;

/**
 * Orders groups by name, ignoring case.
 */
public class PersonGroupComparator implements Comparator<PersonGroup> {
  @Override
  public int compare(final PersonGroup lhs, final PersonGroup rhs) {
    // String.valueOf turns a null name into the text "null" instead of throwing.
    return String.valueOf(lhs.name).compareToIgnoreCase(String.valueOf(rhs.name));
  }
}
