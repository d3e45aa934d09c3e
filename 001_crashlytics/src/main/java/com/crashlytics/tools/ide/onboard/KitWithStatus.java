/*
 * Pairs a kit with its status and the action derived from that status, all fixed at construction.
 */
package com.crashlytics.tools.ide.onboard;

import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.ide.app.KitAction;
import com.crashlytics.tools.ide.app.KitStatus;

public final class KitWithStatus {
  public final Kit kit;
  public final KitAction action;
  public final KitStatus status;

  public KitWithStatus(Kit kit, KitStatus status) {
    this.kit = kit;
    this.status = status;
    // The action is null when KitAction.get gives no action for this status.
    this.action = KitAction.get(status).orNull();
  }
}
