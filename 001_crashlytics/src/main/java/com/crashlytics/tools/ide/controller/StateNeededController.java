package com.crashlytics.tools.ide.controller;

import com.crashlytics.api.Agreement;
import com.crashlytics.api.KitAccount;
import com.crashlytics.api.Organization;
import com.crashlytics.api.TermsOfService;
import com.crashlytics.api.User;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppPageProvider;
import com.crashlytics.tools.ide.app.AppWindow;
import com.crashlytics.tools.ide.app.ExistingAccountDetailsPage;
import com.crashlytics.tools.ide.app.FeatureSelectionPage;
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
 * A very thin class that manages information about advancing the workflow state of the application to move forward past
 * various milestones, such as the user selecting a project or other consumable piece of wizard state.
 */
public class StateNeededController {

  private final AppWindow _shell;
  private final AndroidIde<IdeProject> _ide;

  public StateNeededController(AppWindow shell, AndroidIde ide) {
    _shell = shell;
    _ide = ide;
  }

  /**
   * Handles the situation where the user needs to pick a project. If no project was given and the IDE has exactly one
   * project in a single frame, that project is selected automatically; otherwise the project selection page is shown.
   */
  public void onProjectNeeded(final AppPage backPage, final PageTransitionHandler pageHandler,
      Optional<IdeProject> project, final ProjectSelectionPage.ProjectSelectionHandler projectHandler) {

    Optional<IdeProject> selectedProject = project;

    if (!selectedProject.isPresent()) {
      List<IdeProject> projects = _ide.getProjects();
      // Auto-selection happens only when the choice is unambiguous: exactly one open project and a
      // single IDE frame. Any other count, including zero projects, falls through to the selection
      // page.
      if (_ide.getProjects().size() == 1 && _ide.hasOnlyOneFrame()) {
        selectedProject = Optional.of(projects.get(0));
      }
    }

    // When a project was chosen automatically, backPage is passed on unchanged. Going back from
    // the next page then skips the selection page that was never shown.
    if (!selectedProject.isPresent()) {
      pageHandler.transition(new ProjectSelectionPage(_shell, backPage, projectHandler));
    } else {
      projectHandler.projectSelected(backPage, pageHandler, selectedProject.get());
    }
  }


  /**
   * Handles the situation where the user is ready to select an org for their project. The project may be an existing
   * pre-Crashlytics project or a new project.
   *
   * In the case of a new project, For the new project scenario, we will automatically skip displaying the org selection
   * page in cases where there is only a single org. It will still display in the case of >1 orgs.
   *
   * In the case of a pre-Crashlytics project, we will automatically skip the org selection page whenever possible
   * by matching the project's API key to an org.
   */
  public void onOrganizationNeeded(final AppPage backPage, final PageTransitionHandler pageHandler,
      final IdeProject project, final boolean isNewApp,
      final OrgSelectionPage.OrganizationSelectionHandler orgHandler) {

    // After a successful login, this re-runs the whole org resolution with the original arguments,
    // so the login and org checks happen again.
    AppPageProvider tryAgainProvider = new AppPageProvider() {
      @Override
      public void requestTransition(AppWindow window, AppPage currentPage, PageTransitionHandler pageHandler) {
        onOrganizationNeeded(backPage, pageHandler, project, isNewApp, orgHandler);
      }
    };

    // Take the user to the login page if they're not logged in
    User user = DeveloperTools.getWebApi().getCurrentUser();
    if (user == null) {
      // This is a plain login prompt with no error, because the user simply has not signed in yet.
      pageHandler.transition(new LoginPage(_shell, tryAgainProvider, Optional.<String>absent()));
      return;
    }

    // fetch list of orgs for the logged in user
    List<Organization> orgs = null;
    // Any failure leaves orgs null. That is handled like a stale login, and the login page gets no
    // error text.
    try {
      orgs = DeveloperTools.getWebApi().getOrgs(true);
    } catch (final Exception e) {
      DeveloperTools.logD("Crashlytics could not get a list of orgs. " + e.getMessage());
    }

    // A null list and an empty list both log the user out and show the login page. Only the empty
    // case carries the "no orgs" message.
    if (orgs == null || orgs.isEmpty()) {
      // If the user is logged out for some reason (but believed that they were logged in), take
      // to them to the login page.

      Optional<String> error = (orgs == null) ? Optional.<String>absent() :
          Optional.of(TextResource.ProjectSelectionPage_noOrgs);

      // Logging out will help ensure the state is correct in future.
      DeveloperTools.getWebApi().logout();

      DeveloperTools.logD("Crashlytics found an empty orgs list.");
      pageHandler.transition(new LoginPage(_shell, tryAgainProvider, error));
      return;
    }

    // If a pre-Crashlytics project has already been selected, try to match the API key to an
    // existing organization where automatic org selection will work and therefore we can skip this page.
    Optional<Organization> selectedOrganization = Optional.absent();

    // An existing project is matched only by API key, even when the user has a single org. An
    // unmatched key shows the selection page. A new app skips the page only when there is exactly
    // one org.
    if (!isNewApp) {
      selectedOrganization = findOrg(project, orgs);

    } else if (orgs.size() == 1) {
      selectedOrganization = Optional.of(orgs.get(0));
    }

    if (!selectedOrganization.isPresent()) {
      pageHandler.transition(new OrgSelectionPage(backPage, orgHandler));
      return;
    }

    orgHandler.orgSelected(backPage, pageHandler, selectedOrganization.get());
  }

  /**
   * Handles the situation where we know both the project and the organization and need to know what the user wants to
   * configure. The kit selection page is skipped when a kit has already been chosen.
   */
  public void onKitsNeeded(AppPage backPage, PageTransitionHandler pageHandler,
      IdeProject project, Organization org,
      Optional<KitWithStatus> kitWithStatusOptional,
      KitSelectionPage.KitSelectionHandler kitSelectionHandler) {

    if (!kitWithStatusOptional.isPresent()) {

      // The kit page receives a fetcher scoped to this project and org, so the kit status reflects
      // that pairing.
      pageHandler.transition(new KitSelectionPage(backPage,
          new KitStatusFetcher(_ide, project, org), kitSelectionHandler));
    } else {
      kitSelectionHandler.kitSelected(backPage, pageHandler, kitWithStatusOptional.get());
    }
  }

  /**
   * Attempts to find an organization whose API Key matches the provided project's API Key.
   *
   * @return {@link Optional#absent()} if there was no API Key for the provided project or no matching organization
   *         found.
   */
  private Optional<Organization> findOrg(final IdeProject project,
      List<Organization> orgs) {
    final String projectApiKey = _ide.getApiKey(project);
    if (projectApiKey == null) {
      return Optional.absent();
    }

    // The first org whose key matches wins. An org with a null key never matches because equals is
    // called on the project key.
    return Iterables.tryFind(orgs, new Predicate<Organization>() {
      @Override
      public boolean apply(Organization org) {
        return projectApiKey.equals(org.getApiKey());
      }
    });
  }


  /**
   * Handles the situation when we want to record agreement to the terms and conditions of a given kit.
   *
   * If the user has already agreed to the latest terms/conditions for this kit, we will allow them to bypass the
   * dialog automatically.
   */
  public void onTermsNeeded(AppPage sourcePage, PageTransitionHandler pageHandler, Kit kit,
      TermsAndAgreementFetcher termsAndAgreementFetcher,
      TermsOfServicePage.TermsAgreementHandler termsAgreementHandler) {
    Optional<TermsOfService> terms = termsAndAgreementFetcher.findTerms(kit.getTermsKey());

    if (!terms.isPresent()) {
      // The retry path of this login page returns to sourcePage rather than fetching the terms
      // again.
      pageHandler.transition(getForcedLoginPage("Failed to retrieve Terms of Service", sourcePage));
      return;
    }

    Optional<Agreement> agreement = termsAndAgreementFetcher.findAgreement(kit.getTermsKey());
    // An agreement counts only if it was updated at or after the terms took effect. Equal
    // timestamps are accepted.
    boolean termsAreValid = agreement.isPresent() &&
        agreement.get().updatedAt.compareTo(terms.get().effectiveAt) >= 0;

    // The terms page is skipped only when both conditions hold. A kit with account keys still
    // shows the page, with termsAreValid passed in, so the account details can be gathered there.
    if(termsAreValid && kit.getAccountKeyNames().isEmpty()){
      // If the terms are already accepted and no account information is needed, we needn't administer the Terms dialog
      termsAgreementHandler.onClickNext(pageHandler, false);
      return;
    }

    TermsOfServicePage termsOfServicePage =
        new TermsOfServicePage(sourcePage, kit, terms.get(),
            DeveloperTools.getWebApi().getCurrentUser(),
            termsAgreementHandler, termsAreValid);

    pageHandler.transition(termsOfServicePage);
  }

  /**
   * Transitions to the appropriate optional feature page, or skips the page if not needed (no optional features)
   *
   * @param kit The kit to indicate can add optional features
   */
  public void onFeatureNeeded(final AppPage backPage, final PageTransitionHandler pageHandler, Kit kit,
      FeatureSelectionPage.FeatureSelectionHandler featureSelectionHandler) {
    // A kit with no optional features continues immediately with no feature selected.
    if (kit.getFeatures().isEmpty()) {
      featureSelectionHandler.featureSelected(backPage, pageHandler, Optional.absent());
    } else {
      pageHandler.transition(FeatureSelectionController.getFeatureSelectionPage(backPage, kit, featureSelectionHandler));
    }
  }

  /**
   * Handles the situation when we need the user to manually enter in information about an existing account, rather than
   * using Fabric to provision a new account id automatically.
   *
   * @param reasonForManualSetup A message explaining why the account details must be entered manually.
   */
  public void onManualAccountNeeded(AppPage backPage, PageTransitionHandler pageHandler, Kit kit,
      String reasonForManualSetup,
      ExistingAccountDetailsPage.AccountEntryHandler manualAccountSelectionHandler){
    pageHandler.transition(new ExistingAccountDetailsPage(backPage, kit, reasonForManualSetup,
        manualAccountSelectionHandler));
  }

  /**
   * Handles the situation when the user has indicated they want to configure an account id for a given
   * artifact. Agreement to the kit's terms is recorded first, then the account is either entered manually,
   * built from the kit's key template, or fetched asynchronously from the backend. Failures send the user to
   * the login page.
   */
  public void onAccountNeeded(final AppPage backPage, final PageTransitionHandler pageHandler,
      final IdeProject project, final Organization org, final Kit kit, KitAction action,
      final TermsAndAgreementFetcher termsAndAgreementFetcher, final boolean alreadyHaveAccount,
      final AccountSelectionHandler accountSelectionHandler) {

    final ExistingAccountDetailsPage.AccountEntryHandler manualAccountSelectionHandler =
        new ExistingAccountDetailsPage.AccountEntryHandler() {
          @Override
          public void accountInformationEntered(AppPage sourcePage, PageTransitionHandler pageHandler,
              KitAccount kitAccount) {
            accountSelectionHandler.accountSelected(sourcePage, pageHandler, Optional.of(kitAccount));
          }
        };

    // One handler serves both the backend fetch and the template path below. Success, failure and
    // "already exists" therefore converge on the same pages.
    final FetchKitAccountToken.KitAccountFetchedHandler automaticProvisioningHandler =
        new FetchKitAccountToken.KitAccountFetchedHandler() {
          // Retrying re-runs onAccountNeeded from the start, so the agreement is recorded again
          // before the account is requested.
          final AppPageProvider tryAgainProvider = new AppPageProvider() {
            @Override
            public void requestTransition(AppWindow window, AppPage currentPage, PageTransitionHandler pageHandler) {
              onAccountNeeded(backPage, pageHandler, project, org, kit, action, termsAndAgreementFetcher,
                  alreadyHaveAccount, accountSelectionHandler);
            }
          };

          @Override
          public void accountFetched(KitAccount kitAccount) {
            // Twitter and Digits accounts must be stored in the IDE before selection. If storing
            // fails, the failure path runs and accountSelected is never called.
            if ((OnboardingConstants.DIGITS_KIT.isSameArtifact(kit) ||
                OnboardingConstants.TWITTER_KIT.isSameArtifact(kit))) {
              try {
                _ide.recordTwitterToken(kitAccount, project);
              } catch (IOException e) {
                accountFetchFailed(e);
                return;
              }
            }

            // Every kit other than twitter and digits use the default case.
            accountSelectionHandler.accountSelected(backPage, pageHandler, Optional.of(kitAccount));
          }

          @Override
          public void accountFetchFailed(Throwable exception) {
            DeveloperTools.logW("Crashlytics could not provision an account for " + kit.getPrettyName(),
                exception);
            pageHandler.transition(new LoginPage(_shell, tryAgainProvider,
                Optional.of("Unable to retrieve " + kit.getPackageName() + " API Key")));
          }

          @Override
          public void accountExisted() {
            DeveloperTools.logD("Key not provided by backend: Account already existed.");
            // The backend declined to issue a key, so the user must type it in. With exactly one
            // key name the wording is singular, otherwise plural. For example, two key names give
            // the plural prompt.
            String errorString = TextResource.AppPageController_keyExistsError + "\n" + (kit.getAccountKeyNames().size() == 1
                ? TextResource.AppPageController_singularEnterKey
                : TextResource.AppPageController_pluralEnterKey);
            onManualAccountNeeded(backPage, pageHandler, kit, errorString, manualAccountSelectionHandler);
          }
        };

    // The agreement is recorded and the list refetched before any navigation. Later agreement
    // lookups through this fetcher then see it. An exception anywhere in this block shows the
    // forced login page, including one from the synchronous handler calls below.
    try {
      // If account id already exists, we don't need agreements, since by definition we're not configuring it
      if (!alreadyHaveAccount) {
        Optional<Agreement> agreement = termsAndAgreementFetcher.findAgreement(kit.getTermsKey());
        // An agreement that already exists is updated rather than duplicated. Otherwise a new one
        // is created for the kit's terms key.
        if (agreement.isPresent()) {
          DeveloperTools.getWebApi().updateAgreement(agreement.get());
        } else {
          DeveloperTools.getWebApi().createAgreement(kit.getTermsKey());
        }

        // Reload the agreements list so it reflects the agreement just recorded.
        termsAndAgreementFetcher.fetch();
      }

      DeveloperTools.logD("Navigating to next page!");

      /*
       * If the user already has an account, they are prompted to enter its details themselves via the
       * ExistingAccountDetailsPage.
       *
       * Kits without account keys need no account. Twitter, Digits and non-configure actions fetch the account
       * from the backend; everything else builds it from the kit's key template.
       */
      if (alreadyHaveAccount) {
        // Unlike accountExisted, this prompt has no "key exists" error prefix, because the user
        // chose to enter an existing account.
        String errorString = (kit.getAccountKeyNames().size() == 1
            ? TextResource.AppPageController_singularEnterKey
            : TextResource.AppPageController_pluralEnterKey);

        onManualAccountNeeded(backPage, pageHandler, kit, errorString, manualAccountSelectionHandler);
      } else if (kit.getAccountKeyNames().isEmpty()) {
        // This kit needs no account keys
        accountSelectionHandler.accountSelected(backPage, pageHandler, Optional.<KitAccount>absent());
      } else if (OnboardingConstants.TWITTER_KIT.isSameArtifact(kit)
          || OnboardingConstants.DIGITS_KIT.isSameArtifact(kit)
          || !KitAction.CONFIGURE.equals(action)) {
        // The outcome is delivered only through automaticProvisioningHandler. The page transition
        // happens from its callbacks, not here.
        FetchKitAccountToken tokenWorker =
            new FetchKitAccountToken(DeveloperTools.getWebApi().getCurrentUser(),
                org, kit, _ide.getAccountApi(), automaticProvisioningHandler);
        tokenWorker.execute();
      } else {
        // This branch is reached only for the CONFIGURE action on kits other than Twitter and
        // Digits. No token is recorded, and the template account goes straight to selection.
        automaticProvisioningHandler.accountFetched(
            KitAccount.fromTemplate(kit.getAccountKeyNames()));
      }
    } catch (Exception release) {
      // based on this failure mode, display a page that warns the user about why things went wrong.
      pageHandler.transition(getForcedLoginPage("Failed to accept Terms of Service", backPage));
    }
  }

  /**
   * This builds a login page whose retry simply returns to backPage. The user can leave the error
   * without repeating the failed step.
   */
  private AppPage getForcedLoginPage(String errorMessage, final AppPage backPage) {
    return new LoginPage(_shell, new AppPageProvider() {
      @Override
      public void requestTransition(AppWindow window, AppPage currentPage, PageTransitionHandler pageHandler) {
        // As a fail-safe, we just return to the source page, ensuring the user doesn't get stuck on the login page.
        pageHandler.transition(backPage);
      }
    }, Optional.of(errorMessage));
  }
}
