// Stand-in for the IDE: how a notification group is shown.
package com.intellij.notification;

public enum NotificationDisplayType {
  STICKY_BALLOON
}
