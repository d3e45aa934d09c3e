/*
 * Receives an AppWindow's shown, hidden and uninstalled events, supplies an anchor point, and can
 * be enabled or switched to a new-release-notes icon.
 */
package com.crashlytics.tools.ide.app;

import java.awt.Point;

public interface LaunchWidget {

  void onWindowShown(AppWindow window);
  void onWindowHidden(AppWindow window);
  void onWindowUninstalled(AppWindow window);

  Point getAnchorLocation();

  void setEnabled(boolean enabled);

  void setUseNewReleaseNotesAvailableIcon(boolean useNewReleaseNotesAvailableIcon);
}
