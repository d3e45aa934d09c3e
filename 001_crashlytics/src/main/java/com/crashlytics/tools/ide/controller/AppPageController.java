package com.crashlytics.tools.ide.controller;

import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.KitFeaturesDetail;
import com.crashlytics.api.Organization;
import com.crashlytics.api.User;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppPageProvider;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.IssuesPage;
import com.crashlytics.tools.ide.app.KitFeaturePage;
import com.crashlytics.tools.ide.app.KitSelectionPage;
import com.crashlytics.tools.ide.app.KitStatus;
import com.crashlytics.tools.ide.app.LicensesPage;
import com.crashlytics.tools.ide.app.LoginPage;
import com.crashlytics.tools.ide.app.MigrationPage;
import com.crashlytics.tools.ide.app.PageTransitionHandler;
import com.crashlytics.tools.ide.app.PowerOnPage;
import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.ide.controller.kits.InstallKitIntent;
import com.crashlytics.tools.ide.controller.kits.KitDetailIntent;
import com.crashlytics.tools.ide.controller.kits.SelectKitIntent;
import com.crashlytics.tools.ide.onboard.KitWithStatus;
import com.google.common.base.Optional;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;

/**
 * This class is responsible for all things related to transitioning to application pages.
 */
public class AppPageController {
    /**
     * Resource name passed to the resource provider in getLicensesPageProvider to load the bundled
     * licenses text.
     */
    public static final String THIRD_PARTY_LICENSES_FILE_PATH = "THIRD-PARTY-LICENSES";

    private final AppWindow _shell;
    private final AndroidIde _ide;
    private final StateResolvingController _stateResolvingController;

    /**
     * Creates an AppPageController which can handle state changes in the UI.
     *
     * @param shell The top-level AppWindow for the plugin
     * @param ide The IDE the app page controller interacts with for fetching data
     */
    public AppPageController(AppWindow shell, AndroidIde ide) {
        _shell = shell;
        _ide = ide;
        // One StateResolvingController is shared by every intent this controller creates.
        _stateResolvingController = new StateResolvingController(_shell, _ide);
    }

    /**
     * Build an AppPage in response to the plugin being initialized.
     *
     * @param isMigratedUser True if this user is a migrated user.
     *
     * @return The AppPage intended to handle plugin initialization
     */
    public AppPage onPluginInitialized(boolean isMigratedUser) {
        // A migrated user lands on the migration page. When it moves on, the Crashlytics kit
        // install starts at once as a NEW kit, with no project and not as a new app.
        if (isMigratedUser) {
            AppPageProvider migrationLandingPageProvider = new AppPageProvider() {
                @Override public void requestTransition(AppWindow window, AppPage currentPage, PageTransitionHandler pageHandler) {
                    // The back page has no app or project, and becomes a login page if there is no
                    // current user.
                    AppPage backPage = onIssuesPageRequested(Optional.<App>absent(), Optional.<IdeProject>absent());

                    // for the migrated user, try installing the kit here as well
                    install(
                            backPage,
                            pageHandler,
                            Optional.<IdeProject>absent(),
                            false,
                            new KitWithStatus(OnboardingConstants.CRASHLYTICS_KIT, KitStatus.NEW));
                }
            };

            return new MigrationPage(_shell, migrationLandingPageProvider);
        }

        return new PowerOnPage(_shell);
    }

    /**
     * Handle a detected install intent that is specific to a certain Kit.
     *
     * @param pageHandler The page that will need to update for this intent
     * @param kitToInstall The kit we're installing as a result of the intent
     */
    public void onInstallIntentDetected(PageTransitionHandler pageHandler, final Kit kitToInstall) {
        // The back page is built once, when the intent is detected, so the current-user check
        // happens at that moment.
        AppPage backPage = onIssuesPageRequested(Optional.<App>absent(), Optional.<IdeProject>absent());
        AppPageProvider kitInstallPageProvider = new AppPageProvider() {
            @Override public void requestTransition(AppWindow window, AppPage currentPage, PageTransitionHandler pageHandler) {
                install(
                        backPage,
                        pageHandler,
                        Optional.<IdeProject>absent(),
                        false,
                        new KitWithStatus(kitToInstall, KitStatus.NEW));
            }
        };

        // The transition is started right away, with the back page standing in as the current
        // page.
        kitInstallPageProvider.requestTransition(_shell, backPage, pageHandler);
    }

    /**
     * Show kit selection in response to having a plugin powered on.
     *
     * @param pageHandler Once the Kit selection page is ready, we will pass control to the pageHandler.
     * @param project If available, this is the user's selected project
     * @param app If available, this is the user's selected app
     */
    public void onPluginPoweredOn(PageTransitionHandler pageHandler, Optional<IdeProject> project, Optional<App> app) {
        // The issues page (or a login page, if nobody is logged in) becomes the back page of kit
        // selection.
        AppPage issuePage = onIssuesPageRequested(app, project);
        onKitSelectionRequested(issuePage, pageHandler, project);
    }

    /**
     * Show kit selection in response to a request for it.
     *
     * @param backPage The page we want to be able to return to if the user changes their mind
     * @param pageHandler Once the Kit selection page is ready, we will pass control to the pageHandler.
     * @param project If available, this is the user's selected project
     */
    public void onKitSelectionRequested(AppPage backPage, PageTransitionHandler pageHandler, Optional<IdeProject> project) {
        SelectKitIntent.KitSelectedIntentHandler kitSelectedHandler = getKitDetailIntentHandler();
        SelectKitIntent selectionIntent = new SelectKitIntent(_stateResolvingController, kitSelectedHandler);
        selectionIntent.select(backPage, pageHandler, project, false);
    }

    /**
     * After an install, kit selection is shown again with the installed kit marked INSTALLED. The
     * project and app may be null and are wrapped as Optionals.
     */
    public void onKitInstallComplete(PageTransitionHandler pageHandler, AndroidIde<IdeProject> ide, IdeProject project, App app, Organization org, Kit kit) {
        Optional<IdeProject> projectOptional = Optional.fromNullable(project);
        Optional<App> appOptional = Optional.fromNullable(app);

        AppPage issuesPage = onIssuesPageRequested(appOptional, projectOptional);
        KitWithStatus kitWithStatus = new KitWithStatus(kit, KitStatus.INSTALLED);

        SelectKitIntent selectionIntent = new SelectKitIntent(
                _stateResolvingController,
                kitWithStatus,
                getKitDetailIntentHandler());
        KitSelectionPage.KitSelectionPageUiListener uiListener = new KitSelectionPage.KitSelectionPageUiListener() {
            @Override
            public void onKitSelected(AppPage sourcePage, PageTransitionHandler pageHandler, KitWithStatus kitWithStatus) {
                // Picking a kit here opens its detail page, using the project and org given to
                // this method.
                getKitDetailIntentHandler().kitSelected(
                        sourcePage,
                        pageHandler,
                        project,
                        org,
                        kitWithStatus);
            }
        };

        // Kit statuses are fetched for this ide, project and org, so the list can show the kit
        // that was just installed.
        AppPage kitsPage = new KitSelectionPage(
                issuesPage,
                new KitStatusFetcher(ide, project, org),
                uiListener,
                org);

        // The kits page is the back page, so leaving the next page returns to the kit list rather
        // than the issues page.
        selectionIntent.select(
                kitsPage,
                pageHandler,
                projectOptional,
                false
        );
    }

    /**
     * Uses the install handler, not the detail handler, so selection goes straight to
     * InstallKitIntent without a detail page.
     */
    private void install(AppPage backPage, PageTransitionHandler pageHandler, Optional<IdeProject> project, boolean isNewApp, KitWithStatus kitWithStatus) {
        SelectKitIntent selectionIntent = new SelectKitIntent(
                _stateResolvingController,
                kitWithStatus,
                getKitInstallIntentHandler());

        selectionIntent.select(backPage, pageHandler, project, isNewApp);
    }

    /**
     * @return A provider for an IssuesPage with data for the currently active user
     */
    public AppPageProvider onRelogin() {
        return new AppPageProvider() {
            /**
             * The `currentPage` isn't used. Instead, a new IssuePage
             * is created as the back page for kit selection.
             */
            @Override public void requestTransition(AppWindow window, AppPage currentPage, PageTransitionHandler pageHandler) {
                // The page the user was on is dropped. After a relogin, flow always restarts at
                // kit selection over a fresh issues page.
                AppPage backPage = onIssuesPageRequested(Optional.<App>absent(), Optional.<IdeProject>absent());
                onKitSelectionRequested(backPage, pageHandler, Optional.<IdeProject>absent());
            }
        };
    }

    /**
     * Requests the plugin to be on the Crashlytics issues page.
     * @param project Optional. This project determines which issues in the page are displayed
     * @return An AppPageProvider which can build issue pages even in the event that the
     * app needs to be authenticated first.
     */
    public AppPageProvider onIssuesPageRequested(final Optional<IdeProject> project) {
        return new AppPageProvider() {
            @Override public void requestTransition(AppWindow shell, AppPage currentPage, PageTransitionHandler pageHandler) {
                Optional<App> app;
                try {
                    // An absent project is passed as null. The lookup may throw
                    // AuthenticationException.
                    app = Optional.fromNullable(_ide.getAppForProject(project.orNull()));
                }
                catch (AuthenticationException e) {
                    DeveloperTools.logW("Crashlytics authentication failed.", e);

                    // This same provider is handed to the login page, so after logging in the app
                    // lookup runs again.
                    pageHandler.transition(new LoginPage(_shell, this, Optional.<String>absent()));
                    return;
                }

                // Even with an app found, this still yields a login page if there is no current
                // user.
                AppPage issuesPage = onIssuesPageRequested(app, project);
                pageHandler.transition(issuesPage);
            }
        };
    }

    /**
     * Get an AppPage which shows created Crashlytics issues for a user's applications.
     *
     * @param app Can be absent if the user hasn't created an app with Crashlytics associated with it
     *            yet.
     * @param project Optional. The project whose issues are displayed
     *
     * @return The issues page, or a login page if there is no current user
     */
    private AppPage onIssuesPageRequested(Optional<App> app, Optional<IdeProject> project) {
        User user = DeveloperTools.getWebApi().getCurrentUser();
        if (user == null) {
            // The retry provider only carries the project, so after login the app is looked up
            // again rather than reusing the given one.
            return new LoginPage(_shell, onIssuesPageRequested(project), Optional.<String>absent());
        } else {
            return IssuesPage.createIssuePage(_shell, app, project, user);
        }
    }

    public SelectKitIntent.KitSelectedIntentHandler getKitDetailIntentHandler() {
        return new SelectKitIntent.KitSelectedIntentHandler() {
            @Override
            public void kitSelected(AppPage sourcePage, PageTransitionHandler pageHandler, IdeProject project, Organization org, KitWithStatus kitWithStatus) {
                // Each detail intent gets a new install handler, and so a new terms fetch.
                final KitDetailIntent kitDetailIntent = new KitDetailIntent(
                        org,
                        project,
                        kitWithStatus,
                        getKitInstallIntentHandler(),
                        getKitFeatureSelectionHandler(),
                        _ide.getKitFeatureApi());

                kitDetailIntent.showKitDetail(sourcePage);
            }
        };
    }

    private KitFeaturePage.KitFeatureSelectionHandler getKitFeatureSelectionHandler() {
        return new KitFeaturePage.KitFeatureSelectionHandler() {
            @Override
            public void featureSelected(AppPage sourcePage, PageTransitionHandler pageHandler, KitFeaturesDetail.Feature feature, Organization org, Kit kit) {
                final KitFeaturePage kitFeaturePage = new KitFeaturePage(_shell, sourcePage, feature, org, kit);
                pageHandler.transition(kitFeaturePage);
            }
        };
    }

    public SelectKitIntent.KitSelectedIntentHandler getKitInstallIntentHandler() {
        return new SelectKitIntent.KitSelectedIntentHandler() {

            final TermsAndAgreementFetcher termsAndAgreementFetcher = new TermsAndAgreementFetcher();

            {
                // The initializer starts the terms fetch when the handler is built, before any kit
                // is selected. Each handler owns its own fetcher.
                termsAndAgreementFetcher.fetch();
            }

            @Override
            public void kitSelected(AppPage sourcePage, PageTransitionHandler pageHandler, IdeProject project, Organization org, KitWithStatus kitWithStatus) {
                final InstallKitIntent installIntent = new InstallKitIntent(
                        _shell,
                        _ide,
                        _stateResolvingController,
                        kitWithStatus.kit,
                        kitWithStatus.action,
                        project,
                        org);

                installIntent.install(sourcePage, pageHandler, termsAndAgreementFetcher);
            }
        };
    }

    public AppPageProvider getLicensesPageProvider() {
        // Starts as null so the finally block can run even if getResourceStream throws.
        // IOUtils.closeQuietly ignores null.
        InputStream stream = null;
        String licenses;
        try {
            // The file is read once, when the provider is built, not on each transition.
            stream = Resources.getResourceProvider().getResourceStream(THIRD_PARTY_LICENSES_FILE_PATH);
            licenses = IOUtils.toString(stream, Charsets.UTF_8);
        } catch (IOException e) {
            DeveloperTools.logW("Could not load licenses", e);
            // On a read failure the licenses page still opens and shows this fallback text.
            licenses = "License file could not be loaded.\n" +
                    "Please contact support@plugin-vendor.example\n" +
                    "Visit https://plugin-vendor.example/licenses/android_plugin for an up-to-date online copy";
        } finally {
            IOUtils.closeQuietly(stream);
        }

        // licenses is assigned on two paths, so it is not effectively final. This copy lets the
        // anonymous class capture it.
        final String finalLicenses = licenses;

        return new AppPageProvider() {
            @Override
            public void requestTransition(AppWindow window, AppPage sourcePage, PageTransitionHandler pageHandler) {
                pageHandler.transition(new LicensesPage(sourcePage, finalLicenses));
            }
        };

    }

}
