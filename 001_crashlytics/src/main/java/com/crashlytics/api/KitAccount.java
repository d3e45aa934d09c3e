package com.crashlytics.api;

import com.crashlytics.tools.android.onboard.KeyName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The keys of a kit's account, by key set and key name: keys.get("primary").get("publishable").
 */
public class KitAccount {

  public final Map<String, Map<String, String>> keys;

  private KitAccount(final Map<String, Map<String, String>> keys) {
    this.keys = keys;
  }

  /**
   * Reads the "keys" object of an account the web API returned.
   */
  @SuppressWarnings("unchecked")
  public KitAccount(final JSONObject json) {
    this(new HashMap<String, Map<String, String>>());
    final JSONObject keysJson = (JSONObject) json.get("keys");
    if (keysJson != null) {
      for (Object group : keysJson.keySet()) {
        keys.put((String) group, new HashMap<String, String>((Map<String, String>) keysJson.get(group)));
      }
    }
  }

  /**
   * An account holding the given values, such as keys the user typed in.
   */
  public static KitAccount fromKeys(final Map<KeyName, String> values) {
    final KitAccount account = new KitAccount(new HashMap<String, Map<String, String>>());
    for (Map.Entry<KeyName, String> value : values.entrySet()) {
      account.put(value.getKey(), value.getValue());
    }
    return account;
  }

  /**
   * An account with every named key present but empty, so has() is false until values are given.
   */
  public static KitAccount fromTemplate(final List<KeyName> keyNames) {
    final KitAccount account = new KitAccount(new HashMap<String, Map<String, String>>());
    for (KeyName keyName : keyNames) {
      account.put(keyName, "");
    }
    return account;
  }

  /**
   * True when every named key has a non-empty value.
   */
  public boolean has(final List<KeyName> keyNames) {
    for (KeyName keyName : keyNames) {
      final Map<String, String> group = keys.get(keyName.getGroup());
      final String value = group == null ? null : group.get(keyName.getName());
      if (value == null || value.isEmpty()) {
        return false;
      }
    }
    return true;
  }

  private void put(final KeyName keyName, final String value) {
    Map<String, String> group = keys.get(keyName.getGroup());
    if (group == null) {
      group = new HashMap<String, String>();
      keys.put(keyName.getGroup(), group);
    }
    group.put(keyName.getName(), value);
  }
}
