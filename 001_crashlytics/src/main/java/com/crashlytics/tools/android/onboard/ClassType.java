package com.crashlytics.tools.android.onboard;

/**
 * The kind of class that start code is injected into.
 */
public enum ClassType
{
    Activity,
    Application
}
