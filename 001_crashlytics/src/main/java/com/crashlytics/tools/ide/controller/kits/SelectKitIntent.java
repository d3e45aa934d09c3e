package com.crashlytics.tools.ide.controller.kits;

import com.crashlytics.api.Organization;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.KitSelectionPage;
import com.crashlytics.tools.ide.app.OrgSelectionPage;
import com.crashlytics.tools.ide.app.PageTransitionHandler;
import com.crashlytics.tools.ide.app.ProjectSelectionPage;
import com.crashlytics.tools.ide.controller.StateResolvingController;
import com.crashlytics.tools.ide.onboard.KitWithStatus;
import com.google.common.base.Optional;

/**
 * Walks the user through project, then organization, then kit. Each step runs only from the
 * previous step's callback. The result is reported once to the KitSelectedIntentHandler.
 */
public class SelectKitIntent {

    private final StateResolvingController _stateResolvingController;
    private final KitSelectedIntentHandler _kitSelectionHandler;
    private final Optional<KitWithStatus> _preselectedKit;

    /**
     * Standard constructor
     *
     * @param stateResolvingController Controller to call spawning intents through
     * @param kitSelectionHandler Handler to be notified if user selects a kit.
     */
    public SelectKitIntent(StateResolvingController stateResolvingController,
                           KitSelectedIntentHandler kitSelectionHandler) {
        // No preselected kit, so resolveKits receives an absent Optional.
        this(stateResolvingController, Optional.<KitWithStatus>absent(), kitSelectionHandler);
    }

    /**
     * Preselect a kit
     *
     * @param stateResolvingController Controller to call spawning intents through
     * @param kitWithStatus Kit to preselect
     * @param kitSelectionHandler Handler to be notified if user selects a kit.
     */
    public SelectKitIntent(StateResolvingController stateResolvingController,
                           KitWithStatus kitWithStatus,
                           KitSelectedIntentHandler kitSelectionHandler) {
        // kitWithStatus is wrapped with Optional.of, so it must not be null.
        this(stateResolvingController, Optional.<KitWithStatus>of(kitWithStatus), kitSelectionHandler);
    }

    /**
     * Both public constructors funnel into this one, so _preselectedKit is never null, only
     * present or absent.
     */
    private SelectKitIntent(StateResolvingController stateResolvingController,
                            Optional<KitWithStatus> preselectedKit,
                            KitSelectedIntentHandler kitSelectionHandler) {
        _stateResolvingController = stateResolvingController;
        _preselectedKit = preselectedKit;
        _kitSelectionHandler = kitSelectionHandler;
    }

    /**
     * Begin kit selection process
     *
     * @param project Fixed project which to install, or absent to prompt for select
     * @param isNewApp If new Project to be built, or existing project to be incrementally built
     */
    public void select(final AppPage sourcePage,
                       final PageTransitionHandler pageHandler,
                       final Optional<IdeProject> project,
                       final boolean isNewApp) {
        onProjectRequested(sourcePage, pageHandler, project, isNewApp);
    }

    /**
     * Choose a project. chain through the step process
     */
    public void onProjectRequested(final AppPage sourcePage,
                                   final PageTransitionHandler pageHandler,
                                   final Optional<IdeProject> project,
                                   final boolean isNewApp) {

        // When project is present, resolveProject is given that fixed project. When it is absent,
        // the user is prompted to choose. isNewApp is not used by this step; it is carried to the
        // organization step.
        _stateResolvingController.resolveProject(sourcePage, pageHandler, project, new ProjectSelectionPage.ProjectSelectionPageUiListener() {
            @Override
            public void onProjectSelected(final AppPage sourcePage, final PageTransitionHandler pageHandler, final IdeProject project) {
                onOrganizationRequested(sourcePage, pageHandler, project, isNewApp);
            }
        });
    }

    public void onOrganizationRequested(final AppPage backPage,
                                        final PageTransitionHandler pageHandler,
                                        final IdeProject project,
                                        final boolean isNewApp) {
            // project here is the one confirmed by the project step, not the Optional passed to
            // select.
            _stateResolvingController.resolveOrganization(backPage, pageHandler, project, isNewApp, new OrgSelectionPage.OrgSelectionPageUiListener() {
            @Override
            public void onOrgSelected(AppPage sourcePage, PageTransitionHandler pageHandler, Organization org) {
                onKitRequested(sourcePage, pageHandler, project, org);
            }
        });
    }

    private void onKitRequested(final AppPage backPage,
                                final PageTransitionHandler pageHandler,
                                final IdeProject project,
                                final Organization org) {
    // The preselected kit is offered on every run of this intent, whatever project or organization
    // was chosen.
    _stateResolvingController.resolveKits(backPage, pageHandler, project, org, _preselectedKit, new KitSelectionPage.KitSelectionPageUiListener() {
        @Override
        public void onKitSelected(AppPage sourcePage,
                                  PageTransitionHandler pageHandler,
                                  KitWithStatus kitWithStatus) {
            // project and org come from the earlier steps' callbacks, so the handler always gets
            // the pair the user actually went through.
            _kitSelectionHandler.kitSelected(sourcePage, pageHandler, project, org, kitWithStatus);
        }
    });
    }


    /**
     * Handler notified when user has successfully selected a Kit (for install)
     */
    public interface KitSelectedIntentHandler {

        /**
         * Kit has been selected for installation.
         *
         * @param sourcePage The {@link AppPage} that this intent was requested from
         * @param pageHandler Handler managing animation
         * @param project Project which kit was selected for installation into
         * @param org Organization from which kit was selected
         * @param kitWithStatus Kit which was selected - bundled with status meta data.
         */
        public void kitSelected(final AppPage sourcePage,
                                final PageTransitionHandler pageHandler,
                                final IdeProject project,
                                final Organization org,
                                final KitWithStatus kitWithStatus);
    }
}
