// Stand-in for the IDE: names a piece of data an action event carries.
package com.intellij.openapi.actionSystem;

public class DataKey<T> {
  private final String _name;

  DataKey(String name) {
    _name = name;
  }

  @Override
  public String toString() {
    return _name;
  }
}
