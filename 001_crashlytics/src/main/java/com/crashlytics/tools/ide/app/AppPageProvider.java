package com.crashlytics.tools.ide.app;

/**
 * Supplies a page on demand from the window and the page currently shown. The page is handed to
 * the given handler, which may happen later, after data has been fetched or a login was needed.
 */
public interface AppPageProvider {
  public void requestTransition(AppWindow crashShell, AppPage currentPage, PageTransitionHandler pageHandler);
}
