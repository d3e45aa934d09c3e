package com.crashlytics.tools.ide.app;

/**
 * Supplies a page on demand from the window and the page currently shown.
 */
public interface AppPageProvider {
  public AppPage getPage(AppWindow crashShell, AppPage currentPage);
}
