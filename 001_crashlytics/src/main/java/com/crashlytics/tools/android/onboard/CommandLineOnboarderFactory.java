package com.crashlytics.tools.android.onboard;

/**
 * Builds the onboarder the command-line tool runs for an API key.
 */
public interface CommandLineOnboarderFactory
{
    Onboarder createOnboarder(String apiKey) throws Exception;
}
