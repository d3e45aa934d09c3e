/*
 * Screen views are built the same way as events: the Builder takes the required screen name, and
 * its chainable setters add the optional fields. build() copies those fields into an immutable
 * view whose toString is what GoogleAnalyticsApi logs.
 */
package com.crashlytics.api;

/**
 * A page shown, to record in analytics: the screen's name, with an optional organization, kit and
 * feature.
 */
public class GoogleAnalyticsScreenView {

  private final String _screenName;
  private final String _organizationId;
  private final String _kitName;
  private final String _featureName;

  /**
   * Private, so Builder.build is the only way to create a view.
   */
  private GoogleAnalyticsScreenView(final Builder builder) {
    _screenName = builder._screenName;
    _organizationId = builder._organizationId;
    _kitName = builder._kitName;
    _featureName = builder._featureName;
  }

  @Override
  public String toString() {
    // Unset optional fields print as "null".
    return "Screen " + _screenName + " org=" + _organizationId + " kit=" + _kitName + " feature=" + _featureName;
  }

  public static class Builder {
    private final String _screenName;
    private String _organizationId;
    private String _kitName;
    private String _featureName;

    public Builder(final String screenName) {
      _screenName = screenName;
    }

    public Builder organizationId(final String organizationId) {
      _organizationId = organizationId;
      return this;
    }

    public Builder kitName(final String kitName) {
      _kitName = kitName;
      return this;
    }

    public Builder featureName(final String featureName) {
      _featureName = featureName;
      return this;
    }

    public GoogleAnalyticsScreenView build() {
      return new GoogleAnalyticsScreenView(this);
    }
  }
}
