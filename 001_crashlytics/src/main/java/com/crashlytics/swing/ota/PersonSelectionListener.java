/*
 * Callback told, with the affected person, when that person's selection changes.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Person;

public interface PersonSelectionListener {
  void personSelectionChanged(Person person);
}
