package com.crashlytics.tools.android.onboard;

/**
 * Whether a project needs changes for a kit: YES to add it, UPDATE to a newer version, UPGRADE from
 * an older SDK, NO when it is in place; CHECKING while that is worked out, UNKNOWN when it could
 * not be.
 */
public enum RequiresChanges
{
    YES,
    NO,
    UPDATE,
    UPGRADE,
    CHECKING,
    UNKNOWN
}
