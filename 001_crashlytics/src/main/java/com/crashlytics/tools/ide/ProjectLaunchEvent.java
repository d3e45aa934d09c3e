package com.crashlytics.tools.ide;

/**
 * Identifies a project launch event.
 */
public interface ProjectLaunchEvent
{


}
