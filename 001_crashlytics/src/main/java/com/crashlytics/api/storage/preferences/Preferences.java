/*
 * Wraps one Properties object as a named store of string and boolean values; every read and write
 * locks the instance, as does the snapshot taken for storage.
 */
package com.crashlytics.api.storage.preferences;

import com.google.common.base.Optional;

import java.util.Properties;

/**
 * One named set of preferences. Changes stay in memory until the set is committed through its
 * {@link PreferencesStorage}.
 */
public class Preferences {
  private final String _name;
  private final Properties _properties;

  /**
   * Keeps the given Properties itself, not a copy, and only this package can construct one.
   */
  Preferences(String name, Properties properties) {
    _name = name;
    _properties = properties;
  }

  public String getName() {
    return _name;
  }

  public synchronized Optional<String> getString(String key) {
    return Optional.fromNullable(_properties.getProperty(key));
  }

  public synchronized void putString(String key, String value) {
    _properties.setProperty(key, value);
  }

  public synchronized boolean getBoolean(String key, boolean defaultValue) {
    // A stored value other than "true" in any case, such as "yes", reads as false; only a missing
    // key yields the default.
    String value = _properties.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  public synchronized void putBoolean(String key, boolean value) {
    _properties.setProperty(key, Boolean.toString(value));
  }

  synchronized Properties copyProperties() {
    Properties copy = new Properties();
    copy.putAll(_properties);
    return copy;
  }
}
