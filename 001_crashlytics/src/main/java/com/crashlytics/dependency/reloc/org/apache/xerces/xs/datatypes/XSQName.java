/*
 * Gives one qualified name in both the XNI and the JAXP QName forms.
 */
package com.crashlytics.dependency.reloc.org.apache.xerces.xs.datatypes;

import org.apache.xerces.xni.QName;

public interface XSQName
{
  public QName getXNIQName();

  public javax.xml.namespace.QName getJAXPQName();
}
