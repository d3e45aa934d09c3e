// Stand-in for the IDE: the kind of a library root.
package com.intellij.openapi.roots;

public class OrderRootType {
  public static final OrderRootType CLASSES = new OrderRootType();
}
