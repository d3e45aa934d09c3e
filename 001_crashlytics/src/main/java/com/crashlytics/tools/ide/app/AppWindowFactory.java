/*
 * Creates an AppWindow for the given IDE and delivers it through the callback.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.utils.Callback;

public interface AppWindowFactory {
  void createWindow(Callback<AppWindow> callback, AndroidIde ide);
}
