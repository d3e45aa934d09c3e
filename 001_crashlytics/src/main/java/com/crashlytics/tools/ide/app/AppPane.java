package com.crashlytics.tools.ide.app;

import com.crashlytics.api.App;

/**
 * A pane of the {@link IssuesPage}: told when it is shown for an app, when it is hidden, and when
 * the page is disposed.
 */
public interface AppPane {
  void paneShown(App app);

  void paneHidden();

  void dispose();
}
