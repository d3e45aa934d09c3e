package com.crashlytics.tools.android;

/**
 * The earlier SDK jar, chosen with the system property crashlytics.force_old_sdk.
 */
public class OldSDKFactory implements SDKFactory {
}
