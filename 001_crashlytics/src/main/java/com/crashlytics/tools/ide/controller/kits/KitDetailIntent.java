/*
 * Shows the detail page for one kit and turns that page's two user requests into calls on the
 * handlers given at construction. Installing forwards the kit to the kit-selection handler, and
 * choosing a feature forwards it to the feature handler. The organization, project and
 * kit-with-status are fixed per instance and reused for both requests.
 */
package com.crashlytics.tools.ide.controller.kits;

import com.crashlytics.api.KitFeatureApi;
import com.crashlytics.api.KitFeaturesDetail;
import com.crashlytics.api.Organization;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.KitDetailPage;
import com.crashlytics.tools.ide.app.KitFeaturePage;
import com.crashlytics.tools.ide.controller.KitFeaturesWorker;
import com.crashlytics.tools.ide.onboard.KitWithStatus;

public class KitDetailIntent {


    private final KitWithStatus _kitWithStatus;
    private final IdeProject _project;
    private final Organization _org;
    private final SelectKitIntent.KitSelectedIntentHandler _kitInstallIntentHandler;
    private final KitFeaturePage.KitFeatureSelectionHandler _kitFeatureIntentHandler;
    /**
     * Passed with the kit to a new KitFeaturesWorker each time the detail page is shown.
     */
    private KitFeatureApi _kitFeatureApi;

    /**
     * @param kitWithStatus
     *               The Kit/Status which the user selected
     * @param kitInstallIntentHandler Handler to be notified if user wants to install kit.
     */
    public KitDetailIntent(Organization org,
                           IdeProject project,
                           KitWithStatus kitWithStatus,
                           SelectKitIntent.KitSelectedIntentHandler kitInstallIntentHandler,
                           KitFeaturePage.KitFeatureSelectionHandler kitFeatureIntentHandler,
                           KitFeatureApi kitFeatureApi) {
        _kitInstallIntentHandler = kitInstallIntentHandler;
        _org = org;
        _project = project;
        _kitWithStatus = kitWithStatus;
        _kitFeatureIntentHandler = kitFeatureIntentHandler;
        _kitFeatureApi = kitFeatureApi;
    }

    public void showKitDetail(AppPage backPage) {
        // Each call builds a fresh page and worker; both the kit and its status come from the
        // stored KitWithStatus.
        new KitDetailPage(backPage, _org, _kitWithStatus.kit,
                          _kitWithStatus.status,
                          makeKitDetailPageUiListener(),
                          new KitFeaturesWorker(_kitFeatureApi, _kitWithStatus.kit)).showDetailPage();
    }

    private KitDetailPage.KitDetailPageUiListener makeKitDetailPageUiListener() {
        return new KitDetailPage.KitDetailPageUiListener() {
            @Override
            public void onKitInstallRequested(AppPage backPage, Kit kit) {
                // Forwards the stored KitWithStatus rather than the kit argument, so the handler
                // also gets its status; uses the page's default transition.
                _kitInstallIntentHandler.kitSelected(backPage, backPage.getTransitionHandler(), _project, _org, _kitWithStatus);
            }

            @Override
            public void onShowFeatureRequested(AppPage backPage, KitFeaturesDetail.Feature feature) {
                // Feature pages use a vertical slide in the normal direction, unlike the default
                // transition used for install.
                _kitFeatureIntentHandler.featureSelected(backPage, backPage.getTransitionHandler(AppPage.AnimationType.SLIDE_VERTICAL,
                                                                                                  AppPage.AnimationDirection.NORMAL),
                                                         feature, _org, _kitWithStatus.kit);
            }
        };
    }

}
