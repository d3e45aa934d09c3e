// Stand-in for the IDE: a module's dependency on a library, by the library's name.
package com.intellij.openapi.roots;

public class LibraryOrderEntry implements OrderEntry {
  private final String _name;

  LibraryOrderEntry(String name) {
    _name = name;
  }

  @Override
  public String getPresentableName() {
    return _name;
  }
}
