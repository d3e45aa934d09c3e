/*
 * Holds an insertion point as a text offset together with the leading whitespace string recorded
 * for it. Both are set once in the constructor.
 */
package com.crashlytics.tools.intellij.core;

public class MethodInvocationLocation {

  private final int _offset;
  private final String _leadingWhitespace;

  public MethodInvocationLocation(int offset, String leadingWhitespace) {
    _offset = offset;
    _leadingWhitespace = leadingWhitespace;
  }

  public int getLocation() {
    return _offset;
  }

  public String getWhitespace() {
    return _leadingWhitespace;
  }
}
