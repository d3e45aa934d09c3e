// Stand-in for the IDE: the bus that shows notifications.
package com.intellij.notification;

import com.intellij.openapi.project.Project;

public interface Notifications {

  class Bus {
    /**
     * Every notification stays until it is closed, as a sticky balloon does, so the display type
     * needs no record.
     */
    public static void register(String groupId, NotificationDisplayType displayType) {
    }

    public static void notify(Notification notification, Project project) {
      notification.show();
    }
  }
}
