/*
 * Displays a single kit feature as a full page through KitFeaturePanel, and goes back to a stored
 * page when the panel reports a dismissal. The panel receives the organization, kit, feature, a
 * dismiss listener and the analytics API. The dismiss listener runs a reversed vertical slide to
 * the page passed in as backPage.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.GoogleAnalyticsScreenView;
import com.crashlytics.api.KitFeaturesDetail;
import com.crashlytics.api.Organization;
import com.crashlytics.swing.KitFeaturePanel;
import com.crashlytics.tools.android.onboard.Kit;

import java.awt.BorderLayout;
import java.util.EnumSet;

public class KitFeaturePage extends AppPage {
  private static final String ID = "KitFeature";

  private final KitFeaturesDetail.Feature _feature;
  private final Kit _kit;
  private final Organization _org;

  // Page to return to when this page is dismissed.
  private AppPage _dismissPage;

  public KitFeaturePage(AppWindow appWindow, AppPage backPage, KitFeaturesDetail.Feature feature, Organization org, Kit kit) {
    // The PageConfig set is empty, so unlike the detail and selection pages this page requests no
    // BACK_BUTTON; leaving it goes through the dismiss listener.
    super(appWindow, ID, EnumSet.<PageConfig> noneOf(PageConfig.class));
    _feature = feature;

    _dismissPage = backPage;
    _org = org;
    _kit = kit;

    setLayout(new BorderLayout());
    add(new KitFeaturePanel(_org, _kit, _feature, makeDismissListener(), getGoogleAnalyticsApi()), BorderLayout.CENTER);
  }

  @Override
  public GoogleAnalyticsScreenView.Builder createScreenViewBuilder() {
    return super.createScreenViewBuilder()
        .kitName(_kit.getPrettyName())
        .featureName(_feature.name)
        .organizationId(_org.getId());
  }

  public OnDismissListener makeDismissListener() {
    return new OnDismissListener() {
      @Override
      public void onDismiss() {
        // A new handler is built with SLIDE_VERTICAL and REVERSED for this one transition back to
        // _dismissPage.
        getTransitionHandler(
            AnimationType.SLIDE_VERTICAL,
            AnimationDirection.REVERSED).transition(_dismissPage);
      }
    };
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }

  public interface OnDismissListener {
    void onDismiss();
  }

  /**
   * The parameters match what the KitFeaturePage constructor needs: the page to return to, a
   * transition handler, the feature, the organization and the kit.
   */
  public interface KitFeatureSelectionHandler {
    void featureSelected(AppPage triggeringPage, PageTransitionHandler transitionHandler, KitFeaturesDetail.Feature feature, Organization org, Kit kit);
  }
}
