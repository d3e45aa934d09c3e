/*
 * Declares a List of byte values that also offers its length, a byte membership test, indexed
 * access and a byte-array form.
 */
package com.crashlytics.dependency.reloc.org.apache.xerces.xs.datatypes;

import org.apache.xerces.xs.XSException;

import java.util.List;

public interface ByteList extends List
{
  public int getLength();

  public boolean contains(byte value);

  public byte item(int index)
    throws XSException;

  public byte[] toByteArray();
}
