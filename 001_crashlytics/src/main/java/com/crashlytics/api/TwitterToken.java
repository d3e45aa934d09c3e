package com.crashlytics.api;

/**
 * The Twitter app credentials of the older onboarding flow, which passes it along only as a type;
 * newer code carries them in a KitAccount.
 */
public class TwitterToken {
}
