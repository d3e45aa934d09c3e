/*
 * Exposes a schema value as a primitive float through one getter.
 */
package com.crashlytics.dependency.reloc.org.apache.xerces.xs.datatypes;

public abstract interface XSFloat
{
  public abstract float getValue();
}
