package com.crashlytics.tools.utils;

/**
 * Null-tolerant number conversions.
 */
public class NumberUtils {

  /**
   * @return the decimal text of the value, or null for null.
   */
  public static String toString(Integer value) {
    return value == null ? null : value.toString();
  }

  public static String toString(Long value) {
    return value == null ? null : value.toString();
  }

  /**
   * @return the parsed value, or defaultValue when the text is null or not a number.
   */
  public static int toInt(String value, int defaultValue) {
    if (value == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
