// Stand-in for the IDE: how serious a notification is.
package com.intellij.notification;

public enum NotificationType {
  INFORMATION, ERROR
}
