/*
 * Callback receiving the person whose access button was clicked in a DevicesPanel.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Person;

public interface DevicesPanelListener {
  void permissionToggled(Person person);
}
