package com.crashlytics.tools.android.onboard;

/**
 * A change to the IDE or the project's workspace (a file written, a build synced) that goes with
 * onboarding but is no code change shown to the user.
 */
public interface WorkspaceChange
{
    void applyChange() throws OnboardException;
}
