/*
 * Events are built through the nested Builder. Its constructor takes the required category and
 * action, each optional setter returns the builder for chaining, and build() copies every field
 * into a new event. A builder can go on being changed and built again without affecting events
 * already built. The only behaviour of an event is toString, which GoogleAnalyticsApi writes to
 * the log.
 */
package com.crashlytics.api;

/**
 * A user action to record in analytics: category and action, with an optional label, kit,
 * organization and feature.
 */
public class GoogleAnalyticsEvent {

  private final String _category;
  private final String _action;
  private final String _label;
  private final String _kitName;
  private final String _organizationId;
  private final String _featureName;

  /**
   * Private, so Builder.build is the only way to create an event.
   */
  private GoogleAnalyticsEvent(final Builder builder) {
    _category = builder._category;
    _action = builder._action;
    _label = builder._label;
    _kitName = builder._kitName;
    _organizationId = builder._organizationId;
    _featureName = builder._featureName;
  }

  @Override
  public String toString() {
    // Optional fields that were never set print as "null".
    return "Event " + _category + "/" + _action + " label=" + _label + " kit=" + _kitName
        + " org=" + _organizationId + " feature=" + _featureName;
  }

  public static class Builder {
    private final String _category;
    private final String _action;
    private String _label;
    private String _kitName;
    private String _organizationId;
    private String _featureName;

    public Builder(final String category, final String action) {
      _category = category;
      _action = action;
    }

    /**
     * Calling a setter again overwrites the earlier value.
     */
    public Builder label(final String label) {
      _label = label;
      return this;
    }

    public Builder kitName(final String kitName) {
      _kitName = kitName;
      return this;
    }

    public Builder organizationId(final String organizationId) {
      _organizationId = organizationId;
      return this;
    }

    public Builder featureName(final String featureName) {
      _featureName = featureName;
      return this;
    }

    public GoogleAnalyticsEvent build() {
      return new GoogleAnalyticsEvent(this);
    }
  }
}
