// Stand-in for the IDE: a named key for user data.
package com.intellij.openapi.util;

public class Key<T> {
  private final String _name;

  private Key(String name) {
    _name = name;
  }

  public static <T> Key<T> create(String name) {
    return new Key<T>(name);
  }

  @Override
  public String toString() {
    return _name;
  }
}
