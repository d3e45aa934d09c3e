/*
 * Lays out a vertical column: an optional kit image, a message that names the email, the terms
 * when required, and then two centered buttons. The navigation bar has only Back. Both buttons
 * only forward the click, with this page's transition handler, to the
 * AccountProvisioningUiListener, so any account work and the choice of the next page happen in the
 * listener. Screen views carry the organization id and the kit's display name.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.GoogleAnalyticsScreenView;
import com.crashlytics.api.Organization;
import com.crashlytics.api.TermsOfService;
import com.crashlytics.swing.ColorSchemes;
import com.crashlytics.swing.FlatButton;
import com.crashlytics.swing.KitImageFactory;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.MigBoxLayout;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.EnumSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Offers to create the kit's account for the user's email, or to enter the keys of an account the
 * user already has. Terms not yet accepted are shown above the create button, since creating the
 * account accepts them.
 */
public class AccountProvisioningPage extends BackButtonAppPage {
  public static final String ID = "AccountProvisioningPage";

  private final AccountProvisioningUiListener _uiListener;
  private final Organization _org;
  private final Kit _kit;

  public AccountProvisioningPage(AppPage backPage, Kit kit, TermsOfService termsOfService,
      AccountProvisioningUiListener uiListener, boolean termsAreValid, String email, Organization org) {
    // Only BACK_BUTTON is enabled; the user goes forward through the two buttons in the content.
    super(backPage, ID, EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.SMALL_RIBBON));
    _uiListener = uiListener;
    _org = org;
    _kit = kit;

    // The title is the kit's pretty name plus " Account", so a kit named Kit X gives "Kit X
    // Account".
    JLabel titleLabel = LayoutUtil.createTitleLabel(kit.getPrettyName() + " Account");
    JPanel contentPanel = LayoutUtil.createTransparentPanel();
    contentPanel.setLayout(MigBoxLayout.createYAxisLayout());
    contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 18, 18, 18));

    // The image is added only when the factory has one for this kit; otherwise the column starts
    // with the 20-pixel strut.
    Optional<JLabel> kitImageHeader = KitImageFactory.getKitImageHeader(kit);
    if (kitImageHeader.isPresent()) {
      contentPanel.add(LayoutUtil.centerHorizontally(kitImageHeader.get()), MigBoxLayout.FIX_Y);
    }
    contentPanel.add(Box.createVerticalStrut(20), MigBoxLayout.FIX_Y);

    // The email follows the message on a new line, and both go to UiUtils.toHtml centered.
    JLabel message = new JLabel(
        UiUtils.toHtml(TextResource.AccountProvisioningPage_needAccountMessage + "\n" + email, "center"));
    message.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    message.setFont(UiConstants.FONT_DEFAULT);
    contentPanel.add(message, MigBoxLayout.WRAP_Y);
    contentPanel.add(Box.createVerticalStrut(20), MigBoxLayout.FIX_Y);

    // Creating the account accepts the terms, so terms not yet accepted are shown first.
    if (!termsAreValid) {
      // Renders the terms' HTML at the default font size.
      JComponent agreementText = new BrowserPane(termsOfService.html, UiConstants.FONT_DEFAULT.getSize());
      // The width is capped at 300 pixels and the height is not, so long terms grow downward
      // rather than widening the column.
      agreementText.setMaximumSize(new Dimension(300, Integer.MAX_VALUE));
      contentPanel.add(LayoutUtil.centerHorizontally(agreementText), MigBoxLayout.FIX_Y);
      contentPanel.add(Box.createVerticalStrut(20), MigBoxLayout.FIX_Y);
    }

    // This call passes true, so this button gets the white-on-blue scheme and calls
    // onCreateAccountClicked; the call below passes false for the other button.
    contentPanel.add(LayoutUtil.centerHorizontally(createButton(TextResource.AccountProvisioningPage_createAccountButton, true)), MigBoxLayout.FIX_Y);
    contentPanel.add(Box.createVerticalStrut(10), MigBoxLayout.FIX_Y);
    contentPanel.add(LayoutUtil.centerHorizontally(createButton(TextResource.AccountProvisioningPage_alreadyHaveAccount, false)), MigBoxLayout.FIX_Y);

    // Optional.absent() leaves the Next slot of the navigation bar empty.
    JPanel buttonPanel = LayoutUtil.createPageNavButtonPanel(Optional.of(getBackButton()), Optional.<JButton>absent());

    setLayout(new BorderLayout());
    add(titleLabel, BorderLayout.NORTH);
    add(contentPanel, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);
  }

  /**
   * One helper builds both buttons: the flag picks the colour scheme and which listener method
   * runs. The flag is final so the anonymous action can read it.
   */
  private JButton createButton(String text, final boolean createAccount) {
    final FlatButton button = new FlatButton();
    button.setColorScheme(createAccount
        ? ColorSchemes.BUTTON_COLOR_SCHEME_WHITE_ON_BLUE_BACKGROUND : ColorSchemes.DEFAULT_BUTTON_COLOR_SCHEME);
    button.setAction(new AbstractAction(text) {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (createAccount) {
          // The handler is fetched when the button is clicked, not when it is built.
          _uiListener.onCreateAccountClicked(getTransitionHandler());
        } else {
          _uiListener.onAlreadyHaveAccountClicked(getTransitionHandler());
        }
      }
    });
    // The minimum width equals the preferred width, so the label is not cut off, and the minimum
    // height is fixed at 29 pixels.
    button.setMinimumSize(new Dimension(button.getPreferredSize().width, 29));
    return button;
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }

  @Override
  public GoogleAnalyticsScreenView.Builder createScreenViewBuilder() {
    // Adds the organization id and the kit's pretty name to the screen view the superclass builds.
    return super.createScreenViewBuilder().organizationId(_org.getId()).kitName(_kit.getPrettyName());
  }

  /**
   * Told which choice the user made; the listener decides the next page through the handler.
   */
  public static interface AccountProvisioningUiListener {
    void onCreateAccountClicked(PageTransitionHandler transitionHandler);
    void onAlreadyHaveAccountClicked(PageTransitionHandler transitionHandler);
  }
}
