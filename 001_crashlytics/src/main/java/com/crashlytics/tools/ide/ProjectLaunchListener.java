package com.crashlytics.tools.ide;

/**
 * Generic interface for listening to launch
 * events on projects.
 */
public interface ProjectLaunchListener
{
    /**
     * AbstractIde calls this on the thread that fires the event.
     */
    public void launchEventOccurred( ProjectLaunchEvent projectLaunchEvent );
}
