/*
 * A single callback that receives the App that was selected.
 */
package com.crashlytics.swing;

import com.crashlytics.api.App;

public interface AppSelectionListener {
  public void onAppSelected(App app);
}
