package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.PersonGroup;

/**
 * Called after the group's selected flag has already been updated.
 */
public interface PersonGroupSelectionListener {
  void groupSelectionChanged(PersonGroup group);
}
