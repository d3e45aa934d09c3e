/*
 * Picks which onboarding page comes next. Each public resolve method either settles the choice
 * itself (a lone project, a single or matching organization, a kit the caller already chose, terms
 * that are already accepted) or moves the PageTransitionHandler to the page where the user
 * decides. When the choice is settled, the chosen value goes straight to the listener the caller
 * passed in, and that listener decides what follows. Login pages get AppPageProvider callbacks
 * that either rerun a resolve method or return to the previous page once the user signs in. Terms
 * and agreements come from a TermsAndAgreementFetcher whose fetch must have run first, because its
 * lookups wait on the workers that fetch starts.
 */
package com.crashlytics.tools.ide.controller;

import com.crashlytics.api.Agreement;
import com.crashlytics.api.KitAccount;
import com.crashlytics.api.Organization;
import com.crashlytics.api.TermsOfService;
import com.crashlytics.api.User;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.ide.app.AccountProvisioningPage;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppPageProvider;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.ExistingAccountDetailsPage;
import com.crashlytics.tools.ide.app.KitAction;
import com.crashlytics.tools.ide.app.KitSelectionPage;
import com.crashlytics.tools.ide.app.LoginPage;
import com.crashlytics.tools.ide.app.OrgSelectionPage;
import com.crashlytics.tools.ide.app.PageTransitionHandler;
import com.crashlytics.tools.ide.app.ProjectSelectionPage;
import com.crashlytics.tools.ide.app.TermsOfServicePage;
import com.crashlytics.tools.ide.app.TextResource;
import com.crashlytics.tools.ide.controller.kits.AccountSelectionHandler;
import com.crashlytics.tools.ide.onboard.KitWithStatus;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.List;

/**
 * This class is responsible for determining which onboarding phase the user should be in.
 * Each of the 'resolve...' methods corresponds to a logical 'controller' state, such as "select a project" or
 * "select a service". All of the 'resolve...' methods need to be able to determine if the UI for that controller
 * can be skipped. If not, it will transition to the UI page for that controller.
 */
public class StateResolvingController
{
    /**
     * Window handed to the project selection and login pages.
     */
    private final AppWindow _shell;
    /**
     * Supplies the open projects, a project's API key, Twitter token recording and the account API
     * used in account provisioning.
     */
    private final AndroidIde<IdeProject> _ide;

    /**
     * The raw AndroidIde is stored as AndroidIde<IdeProject> through an unchecked assignment, so
     * the IDE passed in must hold IdeProject instances.
     */
    public StateResolvingController(AppWindow shell, AndroidIde ide){
        _shell = shell;
        _ide = ide;
    }

    /**
     * Resolve state data and navigate to the appropriate page
     * @param backPage This is the application page that the user will see if they hit 'Previous'
     */
    public void resolveProject(final AppPage backPage, final PageTransitionHandler pageHandler, Optional<IdeProject> project, ProjectSelectionPage.ProjectSelectionPageUiListener projectSelectionPageUiListener) {

        // A project passed in by the caller takes priority, and automatic selection is attempted
        // only when none was given.
        Optional<IdeProject> selectedProject = project;

        if(!selectedProject.isPresent()){
            List<IdeProject> projects = _ide.getProjects();

            // Selects automatically only when there is exactly one project and one frame. For
            // example, two open projects leave the selection empty, so the selection page is
            // shown.
            if (_ide.getProjects().size() == 1 && _ide.hasOnlyOneFrame()) {
                selectedProject = Optional.of(projects.get(0));
            }
        }

        if (!selectedProject.isPresent()) {
            pageHandler.transition(new ProjectSelectionPage(_shell, backPage, projectSelectionPageUiListener));
        }else{
            // Handing the project straight to the listener skips the selection page entirely.
            projectSelectionPageUiListener.onProjectSelected(backPage, pageHandler, selectedProject.get());
        }

    }

    /**
     * Requires a signed-in user. For an existing app, it picks the organization whose API key
     * matches the project's; for a new app, it picks one only when exactly one organization
     * exists. Otherwise the user picks on OrgSelectionPage.
     */
    public void resolveOrganization(final AppPage backPage, final PageTransitionHandler pageHandler, final IdeProject project, final boolean isNewApp, final OrgSelectionPage.OrgSelectionPageUiListener orgSelectionPageUiListener){
        // Used by the Login Page to retry this resolution after the user logs in again.
        AppPageProvider tryAgainProvider = new AppPageProvider(){

            // The retry runs with the handler supplied at retry time, so the rerun fits into
            // whatever navigation is current after login.
            @Override
            public void requestTransition(AppWindow window, AppPage currentPage, PageTransitionHandler pageHandler) {
                // create a nested call to work with the current navigation
                resolveOrganization(backPage, pageHandler, project, isNewApp, orgSelectionPageUiListener);
            }
        };

        // If there isn't a cached current user, they aren't logged in either!
        User user = DeveloperTools.getWebApi().getCurrentUser();
        // With no current user, the login page opens without an error message and reruns this
        // resolution after sign-in.
        if( user == null ) {
            pageHandler.transition(new LoginPage(_shell, tryAgainProvider, Optional.<String>absent()));
            return;
        }

        List<Organization> orgs = null;

        // A failed request is only logged and leaves orgs null, which is handled below the same
        // way as an empty list, apart from the error text.
        try{
            orgs = DeveloperTools.getWebApi().getOrgs(true);
        }catch(Exception e){
            DeveloperTools.logD("Crashlytics could not get a list of orgs. " + e.getMessage());
        }

        // If we don't have any eligible organizations, throw them into the login page
        if(orgs == null || orgs.isEmpty()){

            // A null list (the request failed) shows the login page with no message, while an
            // empty list shows the no-organizations message.
            Optional<String> error = orgs == null ? Optional.<String>absent() : Optional.of(TextResource.ProjectSelectionPage_noOrgs);

            // The session is logged out before the login page is shown.
            DeveloperTools.getWebApi().logout();
            DeveloperTools.logD("Crashlytics found an empty orgs list.");

            pageHandler.transition(new LoginPage(_shell, tryAgainProvider, error));

            return;
        }

        // Example: an existing app whose key matches none of three organizations stays absent and
        // goes to the selection page. A new app with a single organization uses it directly.
        Optional<Organization> selectedOrganization = Optional.absent();
        if(!isNewApp){
            selectedOrganization = findOrg(project, orgs);
        }else if(orgs.size() == 1){
            selectedOrganization = Optional.of(orgs.get(0));
        }

        if(!selectedOrganization.isPresent()){
            pageHandler.transition(new OrgSelectionPage(backPage, orgSelectionPageUiListener));
        }else{
            orgSelectionPageUiListener.onOrgSelected(backPage, pageHandler, selectedOrganization.get());
        }

    }

    /**
     * A kit the caller already chose bypasses the selection page. Otherwise KitSelectionPage
     * receives a KitStatusFetcher bound to this project and organization to load kit statuses.
     */
    public void resolveKits(final AppPage backPage, final PageTransitionHandler pageHandler, final IdeProject project, final Organization org, final Optional<KitWithStatus> kitWithStatusOptional, final KitSelectionPage.KitSelectionPageUiListener kitSelectionPageUiListener ){

        if(!kitWithStatusOptional.isPresent()){

            pageHandler.transition(new KitSelectionPage(backPage, new KitStatusFetcher(_ide, project, org), kitSelectionPageUiListener, org));

        } else {

            kitSelectionPageUiListener.onKitSelected(backPage, pageHandler, kitWithStatusOptional.get());

        }
    }

    /**
     * Returns the first organization whose API key equals the project's, or absent when the
     * project has no key or nothing matches.
     */
    private Optional<Organization> findOrg(final IdeProject project, List<Organization> orgs) {
        final String projectApiKey = _ide.getApiKey(project);

        if(projectApiKey == null) {
            return Optional.absent();
        }

        return Iterables.tryFind(orgs, new Predicate<Organization>() {

            public boolean apply(Organization org){
                // Calling equals on the project key means organizations with a null key simply
                // fail to match.
                return projectApiKey.equals(org.getApiKey());
            }
        });
    }

    /**
     * Looks up the kit's terms and the user's agreement, then chooses between the account
     * provisioning page, the terms page, or skipping both.
     */
    public void resolveTermsAndAccount(final AppPage sourcePage, final PageTransitionHandler pageHandler, Kit kit, TermsAndAgreementFetcher termsAndAgreementFetcher, KitAction action, AccountProvisioningPage.AccountProvisioningUiListener accountProvisioningPageUiListener, TermsOfServicePage.TermsOfServiceUiListener termsOfServiceUiListener, Organization org) {

        // Without the terms, the flow cannot continue, so a forced login page is shown that
        // returns to sourcePage after sign-in.
        Optional<TermsOfService> terms = termsAndAgreementFetcher.findTerms(kit.getTermsKey());
        if(!terms.isPresent()){
            pageHandler.transition(getForcedLoginPage("Failed to retrieve Terms of Service", sourcePage));
            return;
        }

        Optional<Agreement> agreement = termsAndAgreementFetcher.findAgreement(kit.getTermsKey());

        boolean termsAreValid = true;
        // The terms count as accepted only if an agreement exists and was updated no earlier than
        // the terms took effect. For example, an agreement updated before the effective date
        // compares below zero and marks the terms invalid.
        if(!agreement.isPresent() || agreement.get().updatedAt.compareTo(terms.get().effectiveAt) < 0){
            termsAreValid = false;
        }

        // An install with automatic provisioning always opens the provisioning page, which
        // receives termsAreValid and the current user's email, so that page handles the terms
        // itself.
        if(KitAction.INSTALL.equals(action) && kit.isUsingAutomaticAccountProvisioning()){

            final AccountProvisioningPage accountProvisioningPage =
                    new AccountProvisioningPage(sourcePage, kit, terms.get(), accountProvisioningPageUiListener, termsAreValid, DeveloperTools.getWebApi().getCurrentUser().getEmail(), org);

            pageHandler.transition(accountProvisioningPage);

        } else {
            // we didn't run the account provisioning page, so kick terms up manually
            if(!termsAreValid){
                // Outdated or missing acceptance shows the terms page.
                TermsOfServicePage termsOfServicePage = new TermsOfServicePage(sourcePage, kit, terms.get(), termsOfServiceUiListener, org);
                pageHandler.transition(termsOfServicePage);
            } else {
                // bypass all pages if no automatic account provisioning is used and the current terms
                // version has already been accepted
                termsOfServiceUiListener.onTermsSkipped(pageHandler);
            }
        }

    }

    /**
     * Shows the page where the user enters existing account keys, with reasonForManualSetup
     * explaining why manual entry is needed.
     */
    private void resolveAccountManually(final AppPage sourcePage, final PageTransitionHandler pageHandler, final Kit kit, final String reasonForManualSetup, final ExistingAccountDetailsPage.ExistingAccountPageUiListener existingAccountPageUiListener, final Organization org){

        pageHandler.transition(new ExistingAccountDetailsPage(
                sourcePage, kit, reasonForManualSetup, existingAccountPageUiListener, org));
    }

    /**
     * Ends in one of three ways: no account is needed (absent is passed on), manual key entry, or
     * an asynchronous server request whose result reaches the handler below.
     */
    public void resolveAccount(final AppPage backPage, final PageTransitionHandler pageHandler, final IdeProject project, final Organization org, final Kit kit, KitAction action, final boolean automaticAccountProvisioningSkipped, final AccountSelectionHandler accountSelectionHandler){

        // Keys the user enters manually are forwarded as a present account to the same
        // accountSelectionHandler.
        final ExistingAccountDetailsPage.ExistingAccountPageUiListener existingAccountPageUiListener = new ExistingAccountDetailsPage.ExistingAccountPageUiListener(){
            public void onAccountInformationEntered(AppPage sourcePage, PageTransitionHandler pageHandler, KitAccount kitAccount) {
                accountSelectionHandler.accountSelected(sourcePage, pageHandler, Optional.of(kitAccount));
            }
        };

        final FetchKitAccountToken.KitAccountFetchedHandler automaticProvisioningHandler = new FetchKitAccountToken.KitAccountFetchedHandler(){

            final AppPageProvider tryAgainProvider = new AppPageProvider(){

                @Override
                public void requestTransition(AppWindow window, AppPage currentPage, PageTransitionHandler pageHandler) {
                    // create a nested call to work with the current navigation
                    resolveAccount(backPage, pageHandler, project, org, kit, action, automaticAccountProvisioningSkipped, accountSelectionHandler);
                }
            };

            // For Digits and Twitter kits, the token is recorded in the project before the account
            // is passed on. An IOException is routed to accountFetchFailed, so the user falls back
            // to manual entry instead of continuing.
            public void accountFetched(KitAccount kitAccount) {
                // Since we know that we want to record the Twitter auth token, now is the time to do it!
                if( OnboardingConstants.DIGITS_KIT.isSameArtifact(kit) || OnboardingConstants.TWITTER_KIT.isSameArtifact(kit) ) {
                    try {
                        _ide.recordTwitterToken(kitAccount, project);
                    } catch (IOException e) {
                        accountFetchFailed(e);
                        return;
                    }
                }
                accountSelectionHandler.accountSelected(backPage, pageHandler, Optional.of(kitAccount));
            }

            public void accountFetchFailed(Throwable exception) {
                // The error text is filled with the kit's display name and logged with the
                // exception, then the key entry instructions are appended for the manual page.
                String errorMessage = String.format(TextResource.AppPageController_accountProvisioningError, kit.getPrettyName());
                DeveloperTools.logW(errorMessage, exception);
                errorMessage += ("\n\n" + getEnterAccountText(kit));

                resolveAccountManually(backPage, pageHandler, kit, errorMessage, existingAccountPageUiListener, org);
            }

            // When the server reports that the account already exists, no key is returned, so the
            // user is sent to manual entry with an explanation.
            public void accountExisted() {
                DeveloperTools.logD("Key not provided by backend: Account already existed.");
                final String errorMessage = TextResource.AppPageController_keyExistsError + "\n\n" + getEnterAccountText(
                        kit);
                resolveAccountManually(backPage, pageHandler, kit, errorMessage, existingAccountPageUiListener, org);
            }
        };

        // Twitter and Digits keys are provisioned even when the kit is not being installed
        final boolean isIdempotentlyInjectedKey =
                OnboardingConstants.TWITTER_KIT.isSameArtifact(kit) ||
                OnboardingConstants.DIGITS_KIT.isSameArtifact(kit);

        // We first need to check to see if the kit in question actually uses an account model. If not,
        // account provisioning is skipped!

        boolean accountProvisioningSkipped = !kit.hasAccountKeys() || (!KitAction.INSTALL.equals(action) && !isIdempotentlyInjectedKey);

        DeveloperTools.logD("Navigating to next page! Account Provisioning Skipped:" + accountProvisioningSkipped + " Automatic AccountProvisioning Skipped:" + automaticAccountProvisioningSkipped);

        // Example: a kit with no account keys is always skipped. A kit with keys under any action
        // other than INSTALL is skipped too, unless it is Twitter or Digits, whose keys are
        // provisioned either way.
        if(accountProvisioningSkipped){

            // An absent account tells the handler that no account is involved.
            accountSelectionHandler.accountSelected(backPage, pageHandler, Optional.<KitAccount>absent());

        } else if(automaticAccountProvisioningSkipped) {
            // bypass all pages if no automatic account provisioning available

            resolveAccountManually(backPage, pageHandler, kit, getEnterAccountText(kit), existingAccountPageUiListener, org);

        } else {
            // request the kit account from the server
            FetchKitAccountToken tokenWorker = new FetchKitAccountToken(
                    DeveloperTools.getWebApi().getCurrentUser(),
                    org,
                    kit,
                    project.getName(),
                    project.getId(),
                    _ide.getAccountApi(),
                    automaticProvisioningHandler);

            // The method returns right after starting the request; the outcome arrives later
            // through accountFetched, accountFetchFailed or accountExisted.
            tokenWorker.execute();

        }
    }

    /**
     * According to the inline markers, one account key selects the singular instruction and two or
     * more select the plural.
     */
    private String getEnterAccountText(Kit kit) {
        return UiUtils.pluralize(
                kit.getAccountKeyNames().size(),
                TextResource.AppPageController_singularEnterKey, //1
                TextResource.AppPageController_pluralEnterKey); //2+
    }

    /**
     * Unlike the retry providers above, this login page returns to sourcePage after sign-in
     * instead of re-resolving any state.
     */
    private AppPage getForcedLoginPage(final String errorMessage, final AppPage sourcePage) {

        AppPageProvider appPageProvider = new AppPageProvider(){
            @Override
            public void requestTransition(AppWindow window, AppPage currentPage, PageTransitionHandler pageHandler) {
                pageHandler.transition(sourcePage);
            }
        };

        return new LoginPage(_shell, appPageProvider, Optional.of(errorMessage));
    }

    /**
     * Updates the existing agreement or creates a new one, then refetches so that later
     * findAgreement calls see the change. Any exception opens a forced login page and returns
     * false.
     */
    public boolean acceptTerms(final AppPage backPage, final PageTransitionHandler pageHandler, Kit kit, TermsAndAgreementFetcher termsAndAgreementFetcher) {

        try{
            Optional<Agreement> agreement = termsAndAgreementFetcher.findAgreement(kit.getTermsKey());
            if(agreement.isPresent()){
                DeveloperTools.getWebApi().updateAgreement(agreement.get());
            }else{
                DeveloperTools.getWebApi().createAgreement(kit.getTermsKey());
            }
            // fetch restarts only workers that have finished, so this call starts fresh loads and
            // does not reuse stale results.
            termsAndAgreementFetcher.fetch();
            return true;
        }catch(Exception e){
            pageHandler.transition(getForcedLoginPage("Failed to accept Terms of Service", backPage));
            return false;
        }
    }
}
