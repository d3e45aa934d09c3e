/*
 * Drives installing one kit into one project for one organization as a chain of callbacks. install
 * hands off to the state-resolving controller to settle terms and account provisioning. Its
 * listeners call setupAccount, whose account-selection callback calls onboardKit, which builds the
 * onboarding page. Each step runs only when the previous page reports back, and the fields fixed
 * at construction are the only state carried between steps. Every callback gets its own
 * PageTransitionHandler and passes that one on, not the handler given to install.
 */
package com.crashlytics.tools.ide.controller.kits;

import com.crashlytics.api.KitAccount;
import com.crashlytics.api.Organization;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.ide.app.AccountProvisioningPage;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.KitAction;
import com.crashlytics.tools.ide.app.OnboardPage;
import com.crashlytics.tools.ide.app.PageTransitionHandler;
import com.crashlytics.tools.ide.app.TermsOfServicePage;
import com.crashlytics.tools.ide.controller.StateResolvingController;
import com.crashlytics.tools.ide.controller.TermsAndAgreementFetcher;
import com.google.common.base.Optional;

public class InstallKitIntent {

    /**
     * Window whose controller supplies the issues-page transition once onboarding asks for it.
     */
    private final AppWindow _shell;
    private final AndroidIde _ide;
    private final StateResolvingController _stateResolvingController;
    private final Kit _kit;
    private final KitAction _action;
    private final IdeProject _project;
    private final Organization _org;

    public InstallKitIntent(AppWindow shell,
                            AndroidIde ide,
                            StateResolvingController stateResolvingController,
                            Kit kit,
                            KitAction action,
                            IdeProject project,
                            Organization org) {

        _shell = shell;
        _ide = ide;
        _stateResolvingController = stateResolvingController;
        _kit = kit;
        _action = action;
        _project = project;
        _org = org;
    }


    /**
     * Start Process
     */
    public void install(final AppPage backPage,
                        final PageTransitionHandler pageHandler,
                        final TermsAndAgreementFetcher termsAndAgreementFetcher) {
        // Entry point only; the rest of the process runs from the listeners registered in
        // checkTermsAndAccount.
        checkTermsAndAccount(backPage, pageHandler, termsAndAgreementFetcher);
    }

    /**
     * Account Provisioning
     */
    private void checkTermsAndAccount(final AppPage backPage,
                                      final PageTransitionHandler pageHandler,
                                      final TermsAndAgreementFetcher termsAndAgreementFetcher) {

        // Registers two listeners, one for the account-provisioning page and one for the
        // terms-of-service page; which of them fires is up to the controller.
        _stateResolvingController.resolveTermsAndAccount(backPage, pageHandler, _kit, termsAndAgreementFetcher, _action, new AccountProvisioningPage.AccountProvisioningUiListener() {
            @Override
            public void onCreateAccountClicked(PageTransitionHandler pageHandler) {
                // Creating an account needs accepted terms first; if acceptTerms returns false the
                // chain stops here and no account step follows. Passing false means automatic
                // provisioning is not marked as skipped.
                if (_stateResolvingController.acceptTerms(backPage, pageHandler, _kit, termsAndAgreementFetcher)) {
                    setupAccount(backPage, pageHandler, false);
                }
            }

            @Override
            public void onAlreadyHaveAccountClicked(PageTransitionHandler pageHandler) {
                // An existing account needs no terms step; true marks automatic provisioning as
                // skipped.
                setupAccount(backPage, pageHandler, true);
            }
        }, new TermsOfServicePage.TermsOfServiceUiListener() {
            @Override
            public void onTermsAccepted(PageTransitionHandler pageHandler) {
                // Same acceptTerms gate as account creation, but passes true, marking automatic
                // provisioning as skipped.
                if (_stateResolvingController.acceptTerms(backPage, pageHandler, _kit, termsAndAgreementFetcher)) {
                    setupAccount(backPage, pageHandler, true);
                }
            }

            @Override
            public void onTermsSkipped(PageTransitionHandler pageHandler) {
                // Skipping terms still moves on to account selection, with provisioning marked
                // skipped and no acceptTerms call.
                setupAccount(backPage, pageHandler, true);
            }
        }, _org);
    }

    /**
     * Account Selection
     */
    private void setupAccount(final AppPage backPage,
                              final PageTransitionHandler pageHandler,
                              final boolean automaticAccountProvisioningSkipped) {
        // The selected account may be absent and is forwarded unchanged; the page that reported
        // the selection becomes the back page for onboarding.
        _stateResolvingController.resolveAccount(backPage, pageHandler, _project, _org, _kit, _action, automaticAccountProvisioningSkipped, new AccountSelectionHandler() {
            @Override
            public void accountSelected(AppPage sourcePage, PageTransitionHandler pageHandler, Optional<KitAccount> kitAccount) {
                onboardKit(sourcePage, pageHandler, kitAccount);
            }
        });
    }

    /**
     * Onboarding
     */
    private void onboardKit(final AppPage backPage,
                            final PageTransitionHandler pageHandler,
                            final Optional<KitAccount> kitAccount) {

        OnboardPage page = new OnboardPage(backPage, _ide, _project, _org, _kit, kitAccount, _action, new OnboardPage.IssuesPageNavigationHandler() {
            @Override
            public void navigateToIssuesPage(PageTransitionHandler pageHandler) {
                // Uses the captured backPage, which is the account-selection source page, as the
                // back page for the issues page, with the project wrapped as present.
                _shell.getController().onIssuesPageRequested(Optional.of(_project))
                        .requestTransition(_shell, backPage, pageHandler);
            }
        });

        // Handing the page the current transition handler is the last step of the chain; what
        // happens next is up to the page.
        page.skipIfNeeded(pageHandler);
    }

}
