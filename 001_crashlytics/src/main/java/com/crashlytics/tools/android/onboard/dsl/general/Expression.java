package com.crashlytics.tools.android.onboard.dsl.general;

import com.crashlytics.tools.android.onboard.OnboardException;

/**
 * A step of onboarding, run against an environment (the class being changed).
 */
public interface Expression<T>
{
    T apply(Environment environment) throws OnboardException;
}
