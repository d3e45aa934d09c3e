package com.crashlytics.api.ota;

/**
 * A row that can be chosen to receive a distribution: a tester, an email to invite, or a group.
 */
public interface DistributionSelectableItem {

  boolean isSelected();

  boolean isTester();

  boolean isGroup();

  /**
   * The tester id, group id, or the email of a person to invite.
   */
  String getIdentifier();

  boolean isExpandable();
}
