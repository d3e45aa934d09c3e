/*
 * Shows a kit's terms as an HTML pane, between the kit's optional header image and an accept
 * button, with only a back button at the bottom. Pressing accept runs onClickNext, which hands the
 * page's transition handler to the listener's onTermsAccepted, so the listener decides which page
 * follows. The organization is used here only to add its id to the analytics screen view.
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

public class TermsOfServicePage extends BackButtonAppPage {
  public static final String ID = "TermsOfServicePage";

  public static final int TOP_PADDING = 0;

  private final TermsOfServiceUiListener _uiListener;
  private final Organization _org;

  public TermsOfServicePage(AppPage backPage, Kit kit, TermsOfService termsOfService, TermsOfServiceUiListener uiListener, Organization org) {
    // The flags ask the base page for a back button and the small ribbon.
    super(backPage, ID, EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.SMALL_RIBBON));
    _uiListener = uiListener;
    _org = org;

    setLayout(new BorderLayout());

    // The title is the kit's pretty name followed by " Agreement".
    String title = kit.getPrettyName() + " Agreement";
    JLabel titleLabel = LayoutUtil.createTitleLabel(title);
    JPanel contentPanel = LayoutUtil.createTransparentPanel();

    Optional<JLabel> kitImageHeader = KitImageFactory.getKitImageHeader(kit);
    JComponent accountNeededText = createAgreementText(termsOfService.html);
    JButton createAccountButton = getAcceptTermsButton();

    contentPanel.setLayout(MigBoxLayout.createYAxisLayout());
    contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 18, 18, 18));

    // With no header image the content starts at the 20-pixel strut.
    if (kitImageHeader.isPresent()) {
      contentPanel.add(LayoutUtil.centerHorizontally(kitImageHeader.get()), MigBoxLayout.FIX_Y);
    }
    contentPanel.add(Box.createVerticalStrut(20), MigBoxLayout.FIX_Y);

    // Capping the width at 300 makes the HTML wrap, while the height stays unbounded.
    accountNeededText.setMaximumSize(new Dimension(300, Integer.MAX_VALUE));
    contentPanel.add(LayoutUtil.centerHorizontally(accountNeededText), MigBoxLayout.FIX_Y);
    contentPanel.add(Box.createVerticalStrut(20), MigBoxLayout.FIX_Y);
    contentPanel.add(LayoutUtil.centerHorizontally(createAccountButton), MigBoxLayout.FIX_Y);

    // Back button only
    JPanel buttonPanel = LayoutUtil.createPageNavButtonPanel(Optional.of(getBackButton()), Optional.<JButton>absent());

    add(titleLabel, BorderLayout.NORTH);
    add(contentPanel, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);
  }

  private JComponent createAgreementText(final String termsHtml) {
    // The pane gets the default UI font's size, so the terms match the surrounding text.
    return new BrowserPane(termsHtml, UiConstants.FONT_DEFAULT.getSize());
  }

  private JButton getAcceptTermsButton() {
    final FlatButton acceptButton = new FlatButton();
    acceptButton.setColorScheme(ColorSchemes.BUTTON_COLOR_SCHEME_WHITE_ON_BLUE_BACKGROUND);
    acceptButton.setAction(new AbstractAction(TextResource.TermsOfServicePage_acceptTerms) {
      @Override
      public void actionPerformed(ActionEvent e) {
        onClickNext();
      }
    });
    // The minimum width is the preferred width, so the label is not cut off when space shrinks;
    // the minimum height is 29.
    acceptButton.setMinimumSize(new Dimension(acceptButton.getPreferredSize().width,29));
    return acceptButton;
  }

  @Override
  public void onClickNext() {
    // The page does no navigation itself; the listener gets the handler and performs the
    // transition.
    _uiListener.onTermsAccepted(getTransitionHandler());
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }

  /**
   * Implemented by whoever builds the page; each callback receives the handler to use for the page
   * change.
   */
  public static interface TermsOfServiceUiListener {
    void onTermsAccepted(PageTransitionHandler transitionHandler);
    void onTermsSkipped(PageTransitionHandler transitionHandler);
  }

  @Override
  public GoogleAnalyticsScreenView.Builder createScreenViewBuilder() {
    // Adds the organization id to the screen view that the base class builds.
    return super.createScreenViewBuilder().organizationId(_org.getId());
  }
}
