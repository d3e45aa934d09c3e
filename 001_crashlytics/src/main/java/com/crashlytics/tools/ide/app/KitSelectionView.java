/*
 * Stacks KitSelectionRow panels on the Y axis and applies status updates to them.
 * rerenderKitStatuses sets each row's new status when the map has one. It then enables the row
 * unless its status is DETECTING or a different kit is upgrading. As a Scrollable, the view
 * follows the viewport's width and never scrolls sideways, while its height may exceed the
 * viewport and scrolls in 10-pixel steps.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.MigBoxLayout;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Optional;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

public class KitSelectionView extends JPanel implements Scrollable {
  /**
   * Holds only the rows given to the constructor; the no-kits label is not in this list, so status
   * updates skip it.
   */
  private List<KitSelectionRow> _rows = new ArrayList<KitSelectionRow>();

  public KitSelectionView(List<KitSelectionRow> rows) {
    _rows = rows;

    setOpaque(false);
    setLayout(MigBoxLayout.createYAxisLayout());
    for (KitSelectionRow row : rows) {
      add(row, MigBoxLayout.FLEXIBLE);
    }
  }

  public void rerenderKitStatuses(Optional<Kit> upgradingKit, Map<Kit, KitStatus> kitStatus) {
    for (KitSelectionRow row : _rows) {
      Kit rowKit = row.getKit();

      KitStatus rowStatus = kitStatus.get(rowKit);
      if (rowStatus != null) {
        row.setStatus(rowStatus);
      }

      row.setEnabled(shouldRowBeEnabledFor(upgradingKit, rowStatus, rowKit));
    }
  }

  private boolean shouldRowBeEnabledFor(Optional<Kit> upgradingKit, KitStatus rowStatus, Kit rowKit) {
    // Example: while kit A upgrades, row A stays enabled and row B is disabled; with no upgrade,
    // only DETECTING rows are disabled. The check uses the map's value, so a kit missing from the
    // map is enabled even if its row still shows DETECTING.
    return !(KitStatus.DETECTING.equals(rowStatus) || (upgradingKit.isPresent() && !(upgradingKit.get().equals(rowKit))));
  }

  @Override
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  @Override
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 10;
  }

  @Override
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 10;
  }

  @Override
  public boolean getScrollableTracksViewportWidth() {
    // Returning true makes the view match the viewport width, which fits the scroll pane's
    // HORIZONTAL_SCROLLBAR_NEVER policy.
    return true;
  }

  @Override
  public boolean getScrollableTracksViewportHeight() {
    return false;
  }

  public void addNoKitsAvailablePanel() {
    String noKitsAvailableMessage = String.format(
      TextResource.KitSelectionPage_noKitsAvailable,
      DeveloperTools.getSupportEmail());

    JLabel label = new JLabel(UiUtils.toHtml(noKitsAvailableMessage, "center"), SwingConstants.CENTER);
    label.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
    label.setFont(UiConstants.KIT_NAME_FONT);
    label.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    add(label, MigBoxLayout.FLEXIBLE);
  }
}
