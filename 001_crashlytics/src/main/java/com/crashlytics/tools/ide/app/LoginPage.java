/*
 * Shows the sign-in form and runs one authentication round trip at a time. Typing in the form
 * enables the power button. Pressing the button or completing the form records an analytics event,
 * disables the button and starts an asynchronous web authentication that reports to _apiCallback.
 * The callback maps the outcome to a LoginResult, and setLoginComplete applies it on the event
 * thread. A failure fades in an error message. A success requests an update check and a cross-fade
 * to the page from the next-page provider.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.GoogleAnalyticsEvent;
import com.crashlytics.api.User;
import com.crashlytics.api.WebApi;
import com.crashlytics.swing.AlphaJLabel;
import com.crashlytics.swing.ForgotPasswordLabel;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.LoginForm;
import com.crashlytics.swing.MigBoxLayout;
import com.crashlytics.swing.SignUpLabel;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.google.common.base.Optional;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Page that authenticates the user and then moves on to the next page.
 */
public class LoginPage extends AppPage {

  public static final String ID = "Login";

  // Visual Constants
  protected static final Font ERROR_MESSAGE_FONT = UiConstants.LOGIN_ERROR_FONT;
  /**
   * The delay passed to fadeIn, both for the initial error and for later login errors.
   */
  private static final int ERROR_MESSAGE_FADE_IN_DELAY_MS = 350;

  /**
   * InvalidLogin comes from a null user and NetworkProblem from an exception during
   * authentication.
   */
  private enum LoginResult {Success, InvalidLogin, NetworkProblem}

  private final LoginForm _loginForm;
  private final AppPageProvider _nextPageProvider;
  private final AlphaJLabel _errorMessageLabel;
  private final JButton _power;
  private final AndroidIde<IdeProject> _ide;

  /**
   * @param shell            the app window
   * @param nextPageProvider the next page to show after successful login
   * @param initialError     an error message to show on the
   *                         {@code LoginPage} when it opens
   */
  public LoginPage(AppWindow shell, AppPageProvider nextPageProvider, Optional<String> initialError) {
    super(shell, ID, EnumSet.noneOf(PageConfig.class));

    _ide = shell.getIde();
    _nextPageProvider = nextPageProvider;
    setLayout(MigBoxLayout.createYAxisLayout());

    // Error Message
    _errorMessageLabel = new AlphaJLabel(TextResource.LoginPage_networkProblem, SwingConstants.CENTER,
        !(getCrashlyticsWindow().isTransparent()));
    _errorMessageLabel.setForeground(UiConstants.COLOR_ACCENT_NORMAL);
    Font errorMessageFont = ERROR_MESSAGE_FONT;
    _errorMessageLabel.setFont(errorMessageFont);
    // The size comes from the network-problem text set at construction, and no later call in this
    // class resizes the label.
    _errorMessageLabel.setSize(_errorMessageLabel.getPreferredSize());
    // Centers the label horizontally. For example, a content width of 400 and a label width of 200
    // give x = 200 - 100 = 100.
    _errorMessageLabel.setLocation(getContentWidth() / 2 - _errorMessageLabel.getWidth() / 2,    // centered
        280);

    // Login Form
    _loginForm = new LoginForm(new LoginForm.LoginFormListener() {
      @Override
      public void notifyFormUpdated(boolean textInBothFields) {
        _errorMessageLabel.fadeOut();
        // The button is usable only while both fields hold text, and any edit also clears a shown
        // error.
        _power.setEnabled(textInBothFields);
      }

      @Override
      public void onFormCompleted(String username, String pass) {
        onLoginEntered(username, pass);
      }
    }, TextResource.LoginPage_email, TextResource.LoginPage_password, 280);
    _loginForm.setPreferredSize(new Dimension(280, 88));

    // Signup Links
    SignUpLabel signupImg = new SignUpLabel();
    ForgotPasswordLabel forgotPw = new ForgotPasswordLabel();

    _power = new PowerOnPage.PowerOnButton();
    _power.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        pressPower();
      }
    });
    // Starts disabled until the form reports text in both fields.
    _power.setEnabled(false);

    // if the initial error is set, queue it to fade in on the event thread.
    if (initialError.isPresent()) {
      // Deferred to the event queue, so the fade starts after the constructor returns and the page
      // is built.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          _errorMessageLabel.setText(initialError.get());
          _errorMessageLabel.fadeIn(ERROR_MESSAGE_FADE_IN_DELAY_MS);
        }
      });
    }

    // Flexible spacers at the top and bottom split the spare height, which keeps the fixed-height
    // stack vertically centered.
    add(LayoutUtil.createVerticalSpacer(), MigBoxLayout.FLEXIBLE);
    add(LayoutUtil.centerHorizontally(new JLabel(PowerOnPage.IMG_RIBBON)), MigBoxLayout.FIX_Y);
    add(Box.createVerticalStrut(20), MigBoxLayout.FIX_Y);
    add(LayoutUtil.centerHorizontally(new JLabel(PowerOnPage.IMG_LOGO)), MigBoxLayout.FIX_Y);
    add(Box.createVerticalStrut(10), MigBoxLayout.FIX_Y);
    add(LayoutUtil.centerHorizontally(new JLabel(PowerOnPage.IMG_POWER_ON_WORDS)), MigBoxLayout.FIX_Y);
    add(Box.createVerticalStrut(5), MigBoxLayout.FIX_Y);
    add(LayoutUtil.centerHorizontally(_errorMessageLabel), MigBoxLayout.FIX_Y);
    add(Box.createVerticalStrut(5), MigBoxLayout.FIX_Y);
    add(LayoutUtil.centerHorizontally(_loginForm), MigBoxLayout.FIX_Y);
    add(Box.createVerticalStrut(10), MigBoxLayout.FIX_Y);
    add(LayoutUtil.centerHorizontally(signupImg, Box.createHorizontalStrut(115), forgotPw), MigBoxLayout.FIX_Y);
    add(Box.createVerticalStrut(10), MigBoxLayout.FIX_Y);
    add(LayoutUtil.centerHorizontally(_power), MigBoxLayout.FIX_Y);
    add(LayoutUtil.createVerticalSpacer(), MigBoxLayout.FLEXIBLE);
  }

  @Override
  public boolean isInterruptable() {
    // Returns false, unlike the licenses and migration pages, which report that they can be
    // interrupted.
    return false;
  }

  private void pressPower() {
    _loginForm.submitForm();
  }

  private void onLoginEntered(String email, String password) {
    GoogleAnalyticsEvent event = new GoogleAnalyticsEvent.Builder("Login", "Submit")
        .label("Login Submitted")
        .build();
    getGoogleAnalyticsApi().recordEvent(event);

    // Focus moves to the button, and the button is disabled with the active icon as its disabled
    // image. This shows the request is pending and blocks a second press until setLoginComplete
    // runs.
    _power.requestFocusInWindow();
    _power.setDisabledIcon(PowerOnPage.IMG_POWER_ACTIVE);
    _power.setEnabled(false);
    _errorMessageLabel.fadeOut();

    // Returns at once; the result arrives later on _apiCallback.
    DeveloperTools.getWebApi().asyncAuthenticate(email, password, _apiCallback);
  }

  private final WebApi.ApiCallback _apiCallback = new WebApi.ApiCallbackAdapter() {
    @Override
    public void onAuthenticated(WebApi api, final User user) {
      // Moves the result onto the event thread before any Swing state is touched.
      SwingUtilities.invokeLater(new Runnable() {
        @Override public void run() {
          DeveloperTools.logD("Authentication complete: " + user);
          // A null user means the credentials were rejected, which is kept apart from the
          // exception path that means a network problem.
          if (user == null) { // invalid login
            GoogleAnalyticsEvent event = new GoogleAnalyticsEvent.Builder("Login", "Failure")
                .label("Login Failed")
                .build();
            getGoogleAnalyticsApi().recordEvent(event);
            setLoginComplete(LoginResult.InvalidLogin);

          } else { // valid login
            GoogleAnalyticsEvent event = new GoogleAnalyticsEvent.Builder("Login", "Success")
                .label("Login Successful")
                .build();
            getGoogleAnalyticsApi().recordEvent(event);
            setLoginComplete(LoginResult.Success);

            // The update check and the transition happen only on success, after setLoginComplete
            // has queued the page reset.
            _ide.checkForUpdatesImmediately();

            // login is complete, so go to the next page
            _nextPageProvider.requestTransition(getCrashlyticsWindow(), LoginPage.this,
                getTransitionHandler(AnimationType.CROSS_FADE, AnimationDirection.NORMAL));
          }
        }
      });
    }

    @Override
    public void onAuthenticateException(WebApi api, Exception e) {
      GoogleAnalyticsEvent event = new GoogleAnalyticsEvent.Builder("Login", "Error")
          .label("Login Error")
          .build();
      getGoogleAnalyticsApi().recordEvent(event);

      DeveloperTools.logE("Error authenticating", e);
      // Reaches setLoginComplete directly from the callback, and that method moves the UI work
      // onto the event thread itself.
      setLoginComplete(LoginResult.NetworkProblem);
    }
  };

  // Updates the page state for a login result on the event thread.
  private void setLoginComplete(final LoginResult result) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // Restores the normal disabled icon and undoes the active icon set in onLoginEntered. The
        // button's enabled state is not changed here.
        _power.setDisabledIcon(PowerOnPage.IMG_POWER_NORMAL);
        _loginForm.notifyFormHandled();
        if (LoginResult.Success.equals(result)) {
          _errorMessageLabel.fadeOut();
        } else {
          if (LoginResult.InvalidLogin.equals(result)) {
            _errorMessageLabel.setText(TextResource.LoginPage_invalid);
          } else if (LoginResult.NetworkProblem.equals(result)) {
            _errorMessageLabel.setText(TextResource.LoginPage_networkProblem);
          }
          // Both failure results share the same fade-in, and only the message text differs.
          _errorMessageLabel.fadeIn(ERROR_MESSAGE_FADE_IN_DELAY_MS);
        }
      }
    });
  }
}
