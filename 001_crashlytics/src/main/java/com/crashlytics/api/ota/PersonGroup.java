package com.crashlytics.api.ota;

import org.json.simple.JSONObject;

/**
 * A group of testers, as the release and people JSON list it. Like a Person it starts selected
 * when its access is enabled, and then follows the UI selection.
 */
public class PersonGroup implements DistributionSelectableItem {

  private static final String ENABLED = "enabled";

  public final String id;
  public final String name;
  private final String _access;
  private final long _newTesterCount;
  private boolean _selected;

  public PersonGroup(final JSONObject jsonObject) {
    id = String.valueOf(jsonObject.get("id"));
    name = (String) jsonObject.get("name");
    _access = (String) jsonObject.get("access");
    final Long newTesterCount = (Long) jsonObject.get("new_tester_count");
    _newTesterCount = newTesterCount == null ? 0 : newTesterCount;
    _selected = isAccessEnabled();
  }

  public boolean isAccessEnabled() {
    return ENABLED.equals(_access);
  }

  /**
   * Testers of the group who don't have this release yet.
   */
  public long getNewTesterCount() {
    return _newTesterCount;
  }

  public void setSelected(final boolean selected) {
    _selected = selected;
  }

  @Override
  public boolean isSelected() {
    return _selected;
  }

  @Override
  public boolean isTester() {
    return false;
  }

  @Override
  public boolean isGroup() {
    return true;
  }

  @Override
  public String getIdentifier() {
    return id;
  }

  @Override
  public boolean isExpandable() {
    return false;
  }

  @Override
  public String toString() {
    return name + " (" + id + ")";
  }
}
