/*
 * Maps a kit's install state and its required changes to one of six display states, each with an
 * icon and an optional status text. getStatus picks the state from the RequiresChanges value and
 * whether the kit is installed. makeStatusText then formats the state's text with the newest kit
 * version. NEW is the only state without a text key, so it shows the kit's description instead.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.tools.android.onboard.RequiresChanges;

import javax.swing.ImageIcon;

public enum KitStatus {
  NEW(Resources.createIcon("resources/images/image.empty.kit.png")),
  PENDING(Resources.createIcon("resources/images/image.update.kit.png"), TextResource.KitSelectionRowStatus_kitPendingStatus),
  INSTALLED(Resources.createIcon("resources/images/image.installed.kit.png"), TextResource.KitSelectionRowStatus_installedStatus),
  DETECTING(Resources.createIcon("resources/images/image.empty.kit.png"), TextResource.KitSelectionRowStatus_detectingStatus),
  REQUIRES_UPGRADE(Resources.createIcon("resources/images/image.update.kit.png"), TextResource.KitSelectionRowStatus_upgradeRequiredStatus),
  UPDATE(Resources.createIcon("resources/images/image.update.kit.png"), TextResource.KitSelectionRowStatus_updateAvailableStatus);

  /**
   * Examples: UPDATE gives UPDATE if installed and NEW if not; NO gives INSTALLED or PENDING. YES
   * always gives NEW and CHECKING always gives DETECTING, whatever isInstalled is. Any other value
   * falls back to INSTALLED or NEW.
   */
  public static KitStatus getStatus(boolean isInstalled, RequiresChanges requiresChanges) {
    switch (requiresChanges) {
      case YES:
        return KitStatus.NEW;
      case UPDATE:
        return isInstalled ? KitStatus.UPDATE : KitStatus.NEW;
      case UPGRADE:
        return isInstalled ? KitStatus.REQUIRES_UPGRADE : KitStatus.NEW;
      case NO:
        return isInstalled ? KitStatus.INSTALLED : KitStatus.PENDING;
      case CHECKING:
        return KitStatus.DETECTING;
      default:
        return isInstalled ? KitStatus.INSTALLED : KitStatus.NEW;
    }
  }

  private final ImageIcon _statusIcon;
  private final String _resourceKey;

  private KitStatus(ImageIcon statusIcon) {
    _statusIcon = statusIcon;
    _resourceKey = null;
  }

  private KitStatus(ImageIcon statusIcon, String resourceKey) {
    _statusIcon = statusIcon;
    _resourceKey = resourceKey;
  }

  public ImageIcon getStatusIcon() {
    return _statusIcon;
  }

  public String makeStatusText(String descriptionText, String newestKitVersion) {
    // A null key means NEW, so the description is returned unformatted; otherwise the key is used
    // as a format string with the version.
    return _resourceKey == null ? descriptionText : String.format(_resourceKey, newestKitVersion);
  }
}
