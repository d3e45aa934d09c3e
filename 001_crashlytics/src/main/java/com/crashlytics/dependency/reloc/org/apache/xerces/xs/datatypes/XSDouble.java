/*
 * Exposes a schema value as a primitive double through one getter.
 */
package com.crashlytics.dependency.reloc.org.apache.xerces.xs.datatypes;

public abstract interface XSDouble
{
  public abstract double getValue();
}
