/*
 * Lists the kits available to an organization and keeps each row's status current by listening to
 * a KitStatusFetcher. The page starts with an empty KitSelectionView. When the fetcher reports the
 * available kits, the view is rebuilt with one row per kit in DETECTING state, and later status
 * updates are pushed into that view. Showing the page restarts the fetcher, a fetch error sends
 * the user to the login page, and disposal removes the listener and disposes the fetcher. Row
 * clicks come back through onKitAction, which looks up the kit's current status and passes it to
 * the UI listener only when that status has an action.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.GoogleAnalyticsScreenView;
import com.crashlytics.api.Organization;
import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.ide.controller.KitStatusFetcher;
import com.crashlytics.tools.ide.onboard.KitWithStatus;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class KitSelectionPage extends BackButtonAppPage implements KitStatusFetcher.KitStatusListener, KitController {

  public interface KitSelectionPageUiListener {
    void onKitSelected(AppPage callingPage, PageTransitionHandler transitionHandler, KitWithStatus kitWithStatus);
  }

  public static final String ID = "KitSelection";

  /**
   * Package-visible so KitDetailPage can draw the same separator borders.
   */
  static final int BORDER_SIZE = 2;
  static final Color BORDER_COLOR = new Color(0x08FFFFFF, true);

  private final KitStatusFetcher _kitStatusFetcher;
  private final KitSelectionPageUiListener _uiListener;
  private final JScrollPane _selectorScroll;
  private KitSelectionView _selector;
  private final Organization _org;

  public KitSelectionPage(
      AppPage parentPage,
      KitStatusFetcher kitStatusFetcher,
      KitSelectionPageUiListener uiListener,
      Organization org) {
    super(parentPage, ID, EnumSet.of(AppPage.PageConfig.BACK_BUTTON), true);
    _uiListener = uiListener;
    _kitStatusFetcher = kitStatusFetcher;
    _org = org;

    _kitStatusFetcher.addListener(this);

    // Placeholder until onAvailableKitsUpdated replaces it; an empty list here shows neither rows
    // nor the no-kits message.
    _selector = new KitSelectionView(Collections.<KitSelectionRow> emptyList());
    _selectorScroll = createSelectorScrollPane(_selector);

    JLabel titleLabel = LayoutUtil.createTitleLabel(TextResource.KitSelectionPage_allKitsTitle);

    JPanel buttonPanel = LayoutUtil.createPageNavButtonPanel(
        Optional.of(getBackButton()),
        Optional.absent());

    setLayout(new BorderLayout());
    add(titleLabel, BorderLayout.NORTH);
    add(_selectorScroll, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);
  }

  private static JScrollPane createSelectorScrollPane(KitSelectionView selector) {
    CustomScrollPane scrollPane = new CustomScrollPane(selector, false);

    scrollPane.setHorizontalScrollBarPolicy(CustomScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setVerticalScrollBarPolicy(CustomScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setBorder(BorderFactory.createMatteBorder(BORDER_SIZE, 0, BORDER_SIZE, 0, BORDER_COLOR));

    return scrollPane;
  }

  @Override
  public void onAvailableKitsUpdated(List<Kit> newAvailableKits) {
    ArrayList<KitSelectionRow> newRows = new ArrayList<KitSelectionRow>();
    int kitCount = newAvailableKits.size();
    for (int index = 0; index < kitCount; index++) {
      // Each row's index decides its border: index 0 has no top separator line.
      newRows.add(new KitSelectionRow(index, newAvailableKits.get(index), KitStatus.DETECTING, this));
    }

    // The view is replaced rather than changed in place, so _selector must point at the new view
    // before later status updates call rerenderKitStatuses on it.
    _selector = new KitSelectionView(newRows);

    // Only an empty kit list adds the message: with 0 kits the view holds just that label.
    if (kitCount == 0) {
      _selector.addNoKitsAvailablePanel();
    }

    _selectorScroll.setViewportView(_selector);
    // Needed after swapping the viewport content, so the layout is recomputed for the new view.
    revalidate();
  }

  @Override
  public void onKitStatusesUpdated(Optional<Kit> firstUpgradingKit, Map<Kit, KitStatus> kitStatuses) {
    // Updates go to whichever view is current; a row whose kit is missing from the map keeps its
    // old status.
    _selector.rerenderKitStatuses(firstUpgradingKit, kitStatuses);
  }

  @Override
  public void onStatusFetchError(Exception e) {
    showLoginPage(this);
  }

  @Override
  protected void onShow() {
    super.onShow();
    // Runs on every show, so coming back to this page fetches the statuses again.
    _kitStatusFetcher.restart();
  }

  @Override
  protected void dispose() {
    _kitStatusFetcher.removeListener(this);
    // This page owns the fetcher: it disposes the fetcher as well as removing its own listener.
    _kitStatusFetcher.dispose();
    super.dispose();
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }

  @Override
  public void onKitAction(KitSelectionRow rowRequestingAction, final Kit kit) {
    // The status is read from the fetcher at click time, not from the row; if the fetcher has none
    // for this kit, the click is ignored.
    Optional<KitStatus> kitStatus = _kitStatusFetcher.getStatusForKit(kit);
    if (kitStatus.isPresent()) {
      KitWithStatus kitWithStatus = new KitWithStatus(kit, kitStatus.get());
      // A status with a null action has nothing to run, so no selection is reported.
      if (kitWithStatus.action != null) {
        _uiListener.onKitSelected(KitSelectionPage.this, getTransitionHandler(), kitWithStatus);
      }
    }
  }

  @Override
  public GoogleAnalyticsScreenView.Builder createScreenViewBuilder() {
    return super.createScreenViewBuilder()
        .organizationId(_org.getId());
  }
}
