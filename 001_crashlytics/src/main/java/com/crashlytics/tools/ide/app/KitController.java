package com.crashlytics.tools.ide.app;

import com.crashlytics.tools.android.onboard.Kit;

/**
 * Determines what actions should be taken when one of the actions in the
 * KitSelectionPage is taken
 */
public interface KitController {
  /**
   * Called by a row's forward arrow with that row and the kit it shows.
   */
  public void onKitAction(KitSelectionRow rowRequestingAction, Kit kit);
}
