package com.crashlytics.api;

import java.util.Date;

/**
 * Conversions for values in the web API's JSON.
 */
public class ApiUtils {

  /**
   * Null stays null.
   */
  public static Date dateFromEpochSeconds(final Long epochSeconds) {
    return epochSeconds == null ? null : new Date(epochSeconds * 1000L);
  }
}
