package com.crashlytics.api;

import org.json.simple.JSONObject;

/**
 * A crash or non-fatal issue of an app, read from the issues JSON. The app is the one the issues
 * were requested for.
 */
public class Issue {

  /**
   * The kinds of issue. name is the event type the web API uses.
   */
  public enum EventType {
    CRASH("fatal"),
    NONFATAL("nonfatal");

    public final String name;

    private EventType(final String name) {
      this.name = name;
    }

    /**
     * Null for an unknown name.
     */
    public static EventType fromName(final String name) {
      for (EventType type : values()) {
        if (type.name.equals(name)) {
          return type;
        }
      }
      return null;
    }
  }

  private final EventType _eventType;
  private final long _displayId;
  private final String _title;
  private final String _shortSubtitle;
  private final int _version;
  private final String _build;
  private final int _impactLevel;
  private final String _url;

  public Issue(final JSONObject json, final App app) {
    _eventType = EventType.fromName((String) json.get("event_type"));
    _displayId = (Long) json.get("display_id");
    _title = (String) json.get("title");
    _shortSubtitle = (String) json.get("short_subtitle");
    _version = ((Long) json.get("version")).intValue();
    _build = (String) json.get("build");
    _impactLevel = ((Long) json.get("impact_level")).intValue();
    _url = (String) json.get("url");
  }

  public EventType getEventType() {
    return _eventType;
  }

  public long getDisplayId() {
    return _displayId;
  }

  public String getTitle() {
    return _title;
  }

  public String getShortSubtitle() {
    return _shortSubtitle;
  }

  public int getVersion() {
    return _version;
  }

  public String getBuild() {
    return _build;
  }

  public int getImpactLevel() {
    return _impactLevel;
  }

  public String getUrl() {
    return _url;
  }
}
