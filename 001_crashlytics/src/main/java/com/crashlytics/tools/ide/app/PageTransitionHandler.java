/*
 * Switches the window to a given page, moving the user between steps.
 */
package com.crashlytics.tools.ide.app;

public interface PageTransitionHandler
{
    void transition(AppPage page);
}
