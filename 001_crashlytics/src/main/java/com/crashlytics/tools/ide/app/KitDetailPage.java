/*
 * Shows one kit's detail panel in a scroll pane with a back button, and fills in the kit's feature
 * list once a background worker delivers it. The constructor builds the panel, registers a
 * listener on the supplied KitFeaturesWorker and starts it straight away, so the features arrive
 * after the page exists. Install and feature-show clicks from the panel are each recorded as an
 * analytics event and then passed to the page's KitDetailPageUiListener, with this page as the
 * source. Disposing the page cancels the worker and removes its listener, so later results no
 * longer reach the discarded panel.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.GoogleAnalyticsEvent;
import com.crashlytics.api.GoogleAnalyticsScreenView;
import com.crashlytics.api.KitFeaturesDetail;
import com.crashlytics.api.Organization;
import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.KitDetailPanel;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.ide.controller.KitFeaturesWorker;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.util.EnumSet;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class KitDetailPage extends BackButtonAppPage {
  private static final String ID = "KitDetail";

  /**
   * Callback for the page's owner; each method receives this page, so the owner knows which page
   * to move away from.
   */
  public interface KitDetailPageUiListener {
    void onKitInstallRequested(AppPage page, Kit kit);
    void onShowFeatureRequested(AppPage page, KitFeaturesDetail.Feature feature);
  }

  private final Organization _org;
  private final Kit _kit;
  private final KitDetailPageUiListener _uiListener;
  private final KitFeaturesWorker.KitFeaturesWorkerListener _workerListener;
  private final KitFeaturesWorker _kitFeaturesWorker;

  public KitDetailPage(AppPage backPage, Organization org, Kit kit, KitStatus status, KitDetailPageUiListener uiListener,
      KitFeaturesWorker kitFeaturesWorker) {
    super(backPage, ID, EnumSet.of(AppPage.PageConfig.BACK_BUTTON), true);

    _org = org;
    _kit = kit;
    _uiListener = uiListener;

    KitDetailPanel kitDetailPanel = new KitDetailPanel(_kit, status, makeKitDetailPanelUiListener());
    // The size and color come from KitSelectionPage, so this page draws the same top and bottom
    // edges as the kit list.
    kitDetailPanel.setBorder(BorderFactory.createMatteBorder(KitSelectionPage.BORDER_SIZE, 0,
        KitSelectionPage.BORDER_SIZE, 0, KitSelectionPage.BORDER_COLOR));
    CustomScrollPane scrollPane = new CustomScrollPane(kitDetailPanel, false);

    JPanel buttonPanel = LayoutUtil.createPageNavButtonPanel(
        Optional.of(getBackButton()),
        Optional.absent());

    setLayout(new BorderLayout());
    add(scrollPane, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);

    // Kept in a field so that dispose can remove exactly this listener from the worker.
    _workerListener = new KitFeaturesWorker.KitFeaturesWorkerListener() {

      @Override
      public void onKitFeaturesRetrieved(KitFeaturesDetail.Feature[] features) {
        kitDetailPanel.setKitFeatures(features);
      }

    };

    _kitFeaturesWorker = kitFeaturesWorker;
    _kitFeaturesWorker.addKitFeaturesWorkerListener(_workerListener);
    // The listener is registered before execute, so it is already attached when the worker starts
    // producing results.
    _kitFeaturesWorker.execute();
  }

  @Override
  public GoogleAnalyticsScreenView.Builder createScreenViewBuilder() {
    return super.createScreenViewBuilder()
        .organizationId(_org.getId())
        .kitName(_kit.getPrettyName());
  }

  private KitDetailPanel.KitDetailPanelUiListener makeKitDetailPanelUiListener() {
    return new KitDetailPanel.KitDetailPanelUiListener() {

      @Override
      public void onKitInstallRequested() {
        // The event is recorded before the owner is notified, so it is logged even if the owner's
        // handling moves to another page or throws.
        GoogleAnalyticsEvent event = new GoogleAnalyticsEvent.Builder("Kit Install", "Install")
            .label(_kit.getPrettyName() + " Kit Install Requested")
            .kitName(_kit.getPrettyName())
            .organizationId(_org.getId())
            .build();
        getGoogleAnalyticsApi().recordEvent(event);
        _uiListener.onKitInstallRequested(KitDetailPage.this, _kit);
      }

      @Override
      public void onShowFeatureRequested(KitFeaturesDetail.Feature feature) {
        GoogleAnalyticsEvent event = new GoogleAnalyticsEvent.Builder("Kit Feature", "Show")
            .label(_kit.getPrettyName() + " Feature Show Requested")
            .kitName(_kit.getPrettyName())
            .organizationId(_org.getId())
            .featureName(feature.name)
            .build();
        getGoogleAnalyticsApi().recordEvent(event);
        _uiListener.onShowFeatureRequested(KitDetailPage.this, feature);
      }

    };
  }

  @Override
  protected void dispose() {
    super.dispose();
    // Cancels the worker (passing true) and then removes the listener, so features produced after
    // disposal do not update this panel.
    _kitFeaturesWorker.cancel(true);
    _kitFeaturesWorker.removeKitFeaturesWorkerListener(_workerListener);
  }

  public void showDetailPage() {
    getTransitionHandler().transition(this);
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }
}
