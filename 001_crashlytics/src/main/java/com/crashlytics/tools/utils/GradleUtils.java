package com.crashlytics.tools.utils;

import com.google.common.base.Strings;

/**
 * Indenting for Gradle build scripts, four spaces a level.
 */
public class GradleUtils {
  private static final String TAB = "    ";

  public static String getTabs(int count) {
    return Strings.repeat(TAB, count);
  }

  /**
   * Indents every line of text by the given number of levels; lines are split and joined with
   * newLine.
   */
  public static String indentString(String text, int levels, String newLine) {
    final String tabs = getTabs(levels);
    StringBuilder sb = new StringBuilder();
    String[] lines = text.split("\r\n|\r|\n", -1);
    for (int i = 0; i < lines.length; i++) {
      if (i > 0) {
        sb.append(newLine);
      }
      sb.append(tabs).append(lines[i]);
    }
    return sb.toString();
  }
}
