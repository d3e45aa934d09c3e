package com.crashlytics.api;

import com.crashlytics.tools.android.DeveloperTools;

/**
 * Stand-in for the outside analytics service, which is not rebuilt: each event and screen view is
 * recorded in the log (DeveloperTools.logD) and sent nowhere.
 */
public class GoogleAnalyticsApi {

  public void recordEvent(final GoogleAnalyticsEvent event) {
    DeveloperTools.logD("Analytics: " + event);
  }

  public void recordScreenView(final GoogleAnalyticsScreenView screenView) {
    DeveloperTools.logD("Analytics: " + screenView);
  }
}
