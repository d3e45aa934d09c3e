// Stand-in for the IDE: one dependency of a module.
package com.intellij.openapi.roots;

public interface OrderEntry {
  String getPresentableName();
}
