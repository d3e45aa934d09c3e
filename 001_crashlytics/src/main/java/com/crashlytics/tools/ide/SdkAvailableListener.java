package com.crashlytics.tools.ide;

/**
 * Listener when the android sdk is available.
 *
 */
public interface SdkAvailableListener
{   
    /**
     * Callback to take action after the SDK has been
     * parsed and is available for usage.
     */
    void onSdkAvailable();
}
