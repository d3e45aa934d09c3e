/*
 * Declares one accessor for objects that report their name as a String.
 */
package com.crashlytics.util;

public interface HasName {
    public String getName();
}
