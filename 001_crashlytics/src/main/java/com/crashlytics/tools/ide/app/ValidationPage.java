/*
 * Shows an onboarding page that keeps asking the web API for the organization's apps until one
 * matches the project's package ID. For the legacy Crashlytics kit any matching app counts; for
 * other kits the app must also list the kit's backend identifier. On success the page records an
 * analytics event, shows "Done!", and two seconds later hands off to the window controller.
 * Polling, the 90-second error timer and the delayed hand-off all run on the nested actor's
 * single-thread scheduled executor, and every UI change is posted back to the Swing event thread.
 * onShow starts polling, onHide stops it, and dispose shuts the executor down.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.App;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.GoogleAnalyticsEvent;
import com.crashlytics.api.GoogleAnalyticsScreenView;
import com.crashlytics.api.Organization;
import com.crashlytics.api.WebApi;
import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.LinkLabel;
import com.crashlytics.swing.MigBoxLayout;
import com.crashlytics.swing.TransparentWidthTrackingScrollablePanel;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.ProjectLaunchEvent;
import com.crashlytics.tools.ide.ProjectLaunchListener;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * UX for polling for whether the mobile app has connected to its Crashlytics backend.
 */
public class ValidationPage extends BackButtonAppPage
{
  /** The page's unique identifier. */
  public static final String ID = "Validation";

  /**
   * Provide a builder for this type of AppPage
   *
   * @param project The ide project to use.
   * @param organization The organization for which the app related to this project will be validated.
   * @param kit The kit for which the app will be validated.
   */
  public static AppPageProvider buildAppPageProvider(final IdeProject project,
                                                     final Organization organization,
                                                     final Kit kit) {

    // Each requested transition builds a fresh page, and the page showing at that moment becomes
    // its back page.
    return new AppPageProvider() {
      @Override
      public void requestTransition(AppWindow window,
                                    AppPage currentPage,
                                    PageTransitionHandler pageHandler) {
        pageHandler.transition(new ValidationPage(currentPage, project, organization, kit));
      }
    };
  }

  /**
   * Attached to the error label as its URL; the same address is also formatted into the message
   * text in the constructor.
   */
  protected static final String COULD_NOT_VALIDATE_URL = "mailto:support@vendor.example";
  private static final ImageIcon IMG_ROCKET =
      Resources.createIcon("resources/images/image.rocket.png");
  /**
   * Link targets for the kit-specific copy built in createCopyPanel.
   */
  private static final String TWITTER_KIT_LINK =
      "https://docs.vendor.example/android/twitter/index.html";
  private static final String ANSWERS_KIT_LINK = "https://vendor.example/dashboard";
  private static final String MOPUB_KIT_LINK = "https://vendor.example/dashboard";

  private final LinkLabel _messageLabel;
  private final Organization _org;
  private final IdeProject _project;
  /**
   * Null when the project threw while giving its ID; it is passed to App.getMatchingApps
   * unchanged.
   */
  private final String _packageId;
  private final ValidationActor _validator;
  private final WebApi _api;
  private final AndroidIde<IdeProject> _ide;
  private final Kit _kit;
  private final JLabel _instructionLabel;

  /**
   * Registered in the constructor and removed in dispose; it only logs a warning on each launch
   * event.
   */
  private final ProjectLaunchListener _launchListener = new ProjectLaunchListener() {
    @Override
    public void launchEventOccurred(ProjectLaunchEvent event) {
      DeveloperTools.logW("Launch events not implemented.", null);
    }
  };

  public ValidationPage(AppPage backPage,
                        IdeProject project,
                        Organization org,
                        Kit kit) {
    super(backPage, ID,
          EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.SMALL_RIBBON));
    _ide = getCrashlyticsWindow().getIde();
    _project = project;
    _org = org;
    _kit = kit;
    _packageId = getPackageIdFrom(_project);
    _api = DeveloperTools.getWebApi();

    String instructions = UiUtils.toHtml(
        String.format(TextResource.ValidationPage_launchInstructions, kit.getPrettyName()),
        "center");

    _instructionLabel = new JLabel(instructions, SwingConstants.CENTER);
    _instructionLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    _instructionLabel.setFont(UiConstants.INSTRUCTION_FONT);

    String couldNotValidateMsg = String.format(
        TextResource.ValidationPage_appNotValidatedMsg,
        "support@vendor.example");

    _messageLabel = new LinkLabel(UiUtils.toHtml(couldNotValidateMsg, "center"), null,
                                  SwingConstants.CENTER);
    _messageLabel.setFont(UiConstants.ERROR_FONT);
    // Stays hidden until setErrorLabel gives it text, either the support message after the error
    // timer or "Done!" on success.
    _messageLabel.setVisible(false);

    // The actor keeps a reference to this page so its tasks can call back into setValidated,
    // setErrorLabel, setState and transition.
    _validator = new ValidationActor(
        couldNotValidateMsg, COULD_NOT_VALIDATE_URL, this, _api, _org, _packageId, _kit);

    JLabel titleLabel = LayoutUtil.createTitleLabel(TextResource.ValidationPage_title);

    JPanel contentPanel = new TransparentWidthTrackingScrollablePanel();
    contentPanel.setLayout(MigBoxLayout.createYAxisLayout());
    contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 18, 0, 18));
    contentPanel.add(_instructionLabel, MigBoxLayout.FIX_Y);
    contentPanel.add(Box.createVerticalStrut(20), MigBoxLayout.FIX_Y);
    contentPanel.add(new JLabel(IMG_ROCKET), MigBoxLayout.FIX_Y);
    contentPanel.add(Box.createVerticalStrut(20), MigBoxLayout.FIX_Y);
    // The copy panel is the one component added as FLEXIBLE; every other child is FIX_Y.
    contentPanel.add(createCopyPanel(), MigBoxLayout.FLEXIBLE);
    contentPanel.add(Box.createVerticalStrut(20), MigBoxLayout.FIX_Y);
    contentPanel.add(_messageLabel, MigBoxLayout.FIX_Y);

    // Only a back button is offered, because the page moves forward on its own once validation
    // succeeds.
    JPanel buttonPanel = LayoutUtil.createPageNavButtonPanel(Optional.of(getBackButton()),
                                                             Optional.<JButton>absent());

    CustomScrollPane customScrollPane = new CustomScrollPane(contentPanel);
    customScrollPane.setHorizontalScrollBarPolicy(
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    customScrollPane.setVerticalScrollBarPolicy(
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

    setLayout(new BorderLayout());
    add(titleLabel, BorderLayout.NORTH);
    add(customScrollPane, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);

    _ide.addLaunchListener(_launchListener);
  }

  @Override
  public GoogleAnalyticsScreenView.Builder createScreenViewBuilder() {
    // Tags the screen view with the kit name and organization ID, matching the tags on the
    // validation event.
    return super.createScreenViewBuilder().kitName(_kit.getPrettyName()).organizationId(_org.getId());
  }

  @Override
  protected void onHide() {
    super.onHide();
    // Stopping is submitted as a task, so it runs on the executor thread after any start task
    // queued before it.
    _validator.stopValidationPolling();
  }

  @Override
  protected void onShow() {
    super.onShow();
    // After SUCCESS, showing the page again does not restart polling. Each other show schedules a
    // fresh 90-second error timer.
    if (_state != ValidationPage.State.SUCCESS) {
      _validator.startValidationPolling();
      _validator.startErrorTimer();
    }
  }

  @Override
  protected void dispose() {
    // The executor is shut down first, so the actor's guarded methods stop submitting work before
    // the listener is removed and the base class cleans up.
    _validator.dispose();
    _ide.removeLaunchListener(_launchListener);
    super.dispose();
  }

  @Override
  public boolean isInterruptable() {
    // Always false for this page.
    return false;
  }

  /**
   * Catches any exception from the project, logs it and yields null instead of failing the
   * constructor.
   */
  private String getPackageIdFrom(IdeProject project) {
    try {
      return project.getId();
    } catch (Exception e) {
      DeveloperTools.logE("Couldn't get package ID", e);
      return null;
    }
  }

  private JPanel createCopyPanel() {
    JPanel textPanel = LayoutUtil.createYAxisMigBoxPanel(0);
    // The copy depends on the kit: Answers and Twitter show two messages and then a link, MoPub
    // shows the link first. A kit matching none of the three gets an empty panel.
    if (_kit.isSameArtifact(OnboardingConstants.ANSWERS_KIT)) {
      textPanel.add(createLabel(TextResource.ValidationPage_answersMsg1), MigBoxLayout.FIX_Y);
      textPanel.add(createLabel(TextResource.ValidationPage_answersMsg2), MigBoxLayout.FIX_Y);
      textPanel.add(createLinkLabel(TextResource.ValidationPage_answersLink, ANSWERS_KIT_LINK), MigBoxLayout.FIX_Y);
    } else if (_kit.isSameArtifact(OnboardingConstants.TWITTER_KIT)) {
      textPanel.add(createLabel(TextResource.ValidationPage_twitterMsg1), MigBoxLayout.FIX_Y);
      textPanel.add(createLabel(TextResource.ValidationPage_twitterMsg2), MigBoxLayout.FIX_Y);
      textPanel.add(createLinkLabel(TextResource.ValidationPage_twitterLink, TWITTER_KIT_LINK), MigBoxLayout.FIX_Y);
    } else if (_kit.isSameArtifact(OnboardingConstants.MOPUB_KIT)) {
      textPanel.add(createLinkLabel(TextResource.ValidationPage_mopubLink, MOPUB_KIT_LINK), MigBoxLayout.FIX_Y);
      textPanel.add(createLabel(TextResource.ValidationPage_mopubMsg1), MigBoxLayout.FIX_Y);
      textPanel.add(createLabel(TextResource.ValidationPage_mopubMsg2), MigBoxLayout.FIX_Y);
    }
    return textPanel;
  }

  private static JLabel createLabel(String text) {
    JLabel label = new JLabel(text);
    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setFont(UiConstants.INSTRUCTION_FONT);
    label.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    return label;
  }

  private static LinkLabel createLinkLabel(String text, String url) {
    LinkLabel label = new LinkLabel(text, url);
    label.setNormalColor(UiConstants.TWITTER_COLOR_DARK);
    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setFont(UiConstants.INSTRUCTION_FONT);
    return label;
  }

  /**
   * A null text hides and disables the label. Otherwise the text is wrapped as centered HTML, and
   * the URL may be null, as with "Done!".
   */
  private void setErrorLabel(String text, String url) {
    if (text == null) {
      _messageLabel.setVisible(false);
      _messageLabel.setEnabled(false);
    } else {
      _messageLabel.setText(UiUtils.toHtml(text, "center"));
      _messageLabel.setUrl(url);
      _messageLabel.setVisible(true);
      _messageLabel.setEnabled(true);
    }
  }

  /**
   * The state starts as EMPTY. setValidated sets SUCCESS, the error timer resets it to EMPTY, and
   * onShow reads it to decide whether to poll.
   */
  private static enum State {WAITING, LAUNCHING, SUCCESS, EMPTY};
  private ValidationPage.State _state = ValidationPage.State.EMPTY;

  private void setState(ValidationPage.State state) {
    _state = state;
  }

  /**
   * Runs on the Swing thread through invokeLater. The state is set to SUCCESS before polling
   * stops, so a later onShow won't restart it, and back is disabled so the page can't be left
   * during the two-second wait before transition.
   */
  private void setValidated(App app) {
    DeveloperTools.logD("Validated app: " + app.getBundleIdForDisplay());
    GoogleAnalyticsEvent event = new GoogleAnalyticsEvent.Builder("Kit Install", "Validated")
        .label(_kit.getPrettyName() + " Kit Install Validated")
        .kitName(_kit.getPrettyName())
        .organizationId(_org.getId())
        .build();
    getGoogleAnalyticsApi().recordEvent(event);
    setState(ValidationPage.State.SUCCESS);
    setErrorLabel("Done!", null);
    setBackEnabled(false);
    _validator.stopValidationPolling();
    _validator.startValidatedTransition(app);
  }

  /**
   * Passes the validated app to the controller, then disposes this page, which shuts down the
   * actor's executor and removes the launch listener.
   */
  private void transition(App app) {
    getCrashlyticsWindow().getController().onKitInstallComplete(
        getTransitionHandler(), _ide, _project, app, _org, _kit);
    dispose();
  }

  /**
   * Owns the scheduled work for one page. Start and stop are submitted as tasks rather than run
   * directly, so _maybePolling and _loggedError are only touched on the single executor thread.
   * Every public entry point first checks isShutdown, so calls made after dispose are skipped.
   */
  private static class ValidationActor {
    /**
     * A poll runs every 2 s, so the 90 s error timer fires after roughly 45 unsuccessful polls.
     * The transition waits 2 s after success.
     */
    private static final long POLL_INTERVAL_MS = 2000;
    private static final int ERROR_WAIT_TIME_MS = 90000;
    private static final long TRANSITION_WAIT_TIME_MS = 2000;

    /**
     * One thread means a start, stop and poll task never run at the same time, and tasks submitted
     * without delay run in submission order.
     */
    private final ScheduledExecutorService _executor =
        Executors.newSingleThreadScheduledExecutor();
    private final String _errorMessage;
    private final String _url;
    private final ValidationPage _page;
    private final WebApi _api;
    private final Organization _org;
    private final String _packageId;
    private final Kit _kit;

    /**
     * After the first IOException has been logged with its stack trace, later ones log only their
     * message.
     */
    private boolean _loggedError = false;
    /**
     * Future of the next pending poll; null means no poll is scheduled.
     */
    Future<?> _maybePolling = null;

    public ValidationActor(String errorMessage,
                           String url,
                           ValidationPage page,
                           WebApi api,
                           Organization org,
                           String packageId,
                           Kit kit) {
      _errorMessage = errorMessage;
      _url = url;
      _page = page;
      _api = api;
      _org = org;
      _packageId = packageId;
      _kit = kit;
    }

    public void dispose() {
      _executor.shutdown();
    }

    public void startErrorTimer() {
      if (!_executor.isShutdown()) {
        _executor.schedule(
            new ErrorBehavior(_errorMessage, _url), ERROR_WAIT_TIME_MS, TimeUnit.MILLISECONDS);
      }
    }

    public void startValidatedTransition(App app) {
      if (!_executor.isShutdown()) {
        _executor.schedule(new ValidatedTransitionBehavior(app), TRANSITION_WAIT_TIME_MS,
                           TimeUnit.MILLISECONDS);
      }
    }

    private void startValidationPolling() {
      if (!_executor.isShutdown()) {
        _executor.submit(new StartPollingBehavior());
      }
    }

    private void stopValidationPolling() {
      if (!_executor.isShutdown()) {
        _executor.submit(new StopPollingBehavior());
      }
    }

    private class StartPollingBehavior implements Runnable {
      @Override
      public void run() {
        // A second start while a poll is pending does nothing, which prevents two poll chains from
        // running in parallel.
        if (_maybePolling == null) {
          _maybePolling = _executor.submit(new PollingBehavior());
        }
      }
    }

    private class StopPollingBehavior implements Runnable {
      @Override
      public void run() {
        if (_maybePolling != null) {
          // Because stop runs on the same single thread, no poll can be running at this moment, so
          // cancel(false) only drops the pending scheduled run.
          _maybePolling.cancel(false);
          _maybePolling = null;
        }
      }
    }

    private class PollingBehavior implements Runnable {
      @Override
      public void run() {
        boolean validatedKit = false;
        try {
          App validatedApp = null;
          // Fetches the organization's apps, then keeps those whose ID matches the project's
          // package ID.
          final List<App> matchingApps =
              App.getMatchingApps(_packageId, _api.getApps(_org, true));

          // For the legacy kit the first matching app is accepted. Otherwise the first app whose
          // kit identifiers contain this kit's identifier wins: with two matches where only the
          // second lists the kit, the second is chosen.
          if (matchingApps.size() > 0 && _kit.isSameArtifact(OnboardingConstants.LEGACY_CRASHLYTICS_KIT)) {
            // We found an app, and no specific kit info.  Call it good.
            validatedKit = true;
            validatedApp = matchingApps.get(0);
          } else {
            DeveloperTools.logD("Crashlytics retrieved these matching apps:" + matchingApps.toString());

            // Test for inclusion of the kit by its backend identifier.
            for (App app : matchingApps) {
              if (app.getKitBackendIdentifiers().contains(_kit.getBackendIdentifier())) {
                validatedKit = true;
                validatedApp = app;
                DeveloperTools.logD(app + " contained matching kit " + _kit);
                break;
              }
            }
          }

          if (validatedKit) {
            final App foundApp = validatedApp;
            // setValidated changes Swing components, so it is posted to the event thread rather
            // than run on the executor thread.
            SwingUtilities.invokeLater(new Runnable() {
              @Override
              public void run() {
                _page.setValidated(foundApp);
              }
            });
          }
        } catch (IOException e) {
          // A network error is logged and the poll falls through to rescheduling, so transient
          // failures keep retrying.
          DeveloperTools.logW("Error getting apps: " + e, _loggedError ? null : e);
          _loggedError = true;
        } catch (AuthenticationException e) {
          DeveloperTools.logW("Crashlytics authentication failed.", e);
          // The login page is shown and the method returns before the reschedule below, so this
          // poll chain ends here.
          _page.showLoginPage(_page);
          return; // Skip resetting the poll, we'll be passing to a new page!
        }

        // Reset the poll
        if (!validatedKit) {
          // The poll reschedules itself, and the stored future is replaced each time so stop
          // always cancels the next pending run.
          _maybePolling = _executor.schedule(this, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
        } else {
          // ensure stored state is consistent
          _maybePolling = null;
          DeveloperTools.logD("validated.");
        }
      }
    }

    private class ErrorBehavior implements Runnable {
      private final String _errorMessage;
      private final String _url;

      public ErrorBehavior(String errorMessage, String url) {
        _errorMessage = errorMessage;
        _url = url;
      }

      @Override
      public void run() {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            // Fires 90 s after onShow. It shows the support message and mailto link but does not
            // stop polling, so a later success can still replace it.
            _page.setState(State.EMPTY);
            _page.setErrorLabel(_errorMessage, _url);
          }
        });
      }
    }

    private class ValidatedTransitionBehavior implements Runnable {
      private final App _app;

      public ValidatedTransitionBehavior(App app) {
        _app = app;
      }

      @Override
      public void run() {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            // Runs on the event thread after the two-second delay, so "Done!" stays visible
            // briefly before the page moves on.
            _page.transition(_app);
          }
        });
      }
    }
  }
}
