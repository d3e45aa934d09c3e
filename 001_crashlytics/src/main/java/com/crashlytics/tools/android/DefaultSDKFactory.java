package com.crashlytics.tools.android;

/**
 * The current SDK.
 */
public class DefaultSDKFactory implements SDKFactory {
}
