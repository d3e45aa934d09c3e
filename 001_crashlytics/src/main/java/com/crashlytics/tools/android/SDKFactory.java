package com.crashlytics.tools.android;

/**
 * Tells which SDK generation the plugin works with; CoreBundleActivator picks one and hands it to
 * the IDE.
 */
public interface SDKFactory {
}
