/*
 * Builds a fixed Swing page: the title at the top, the instruction text in the middle with a
 * flexible spacer under it, and the Back and Next buttons at the bottom. Clicking Next hands
 * navigation to the provider, together with this page and its transition handler. Besides the
 * layout, the page keeps only the provider and the organization, whose id tags its screen views.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.GoogleAnalyticsScreenView;
import com.crashlytics.api.Organization;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.MigBoxLayout;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.util.EnumSet;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Warns that the project's build can't use the kit's AAR packaging yet. Next continues to the
 * page the provider gives, Back returns to the page before.
 */
public class AarSupportWarningPage extends BackButtonAppPage {
  public static final String ID = "AarSupportWarningPage";

  private final AppPageProvider _nextPageProvider;
  private final Organization _org;

  public AarSupportWarningPage(AppPage backPage, AppPageProvider nextPageProvider, Organization org) {
    // The PageConfig set turns on both navigation buttons, which the button panel below takes from
    // the superclass.
    super(backPage, ID, EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON, PageConfig.SMALL_RIBBON));
    _nextPageProvider = nextPageProvider;
    _org = org;

    JLabel titleLabel = LayoutUtil.createTitleLabel(TextResource.AarSupportWarningPage_title);

    JLabel instructions = new JLabel(UiUtils.toHtml(TextResource.AarSupportWarningPage_instructions, "left"));
    instructions.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    instructions.setFont(UiConstants.FONT_DEFAULT);

    JPanel contentPanel = LayoutUtil.createTransparentPanel();
    contentPanel.setLayout(MigBoxLayout.createYAxisLayout());
    // Empty margins of 18 pixels on the left, bottom and right, and none on top, directly under
    // the title.
    contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 18, 18, 18));
    contentPanel.add(instructions, MigBoxLayout.WRAP_Y);
    // The flexible spacer takes up the leftover height, so the text stays near the top.
    contentPanel.add(LayoutUtil.createVerticalSpacer(), MigBoxLayout.FLEXIBLE);

    // Only the label of the inherited Next button changes; its click still reaches onClickNext.
    getNextButton().setText(TextResource.AarSupportWarningPage_nextButton);
    JPanel buttonPanel = LayoutUtil.createPageNavButtonPanel(Optional.of(getBackButton()), Optional.of(getNextButton()));

    setLayout(new BorderLayout());
    add(titleLabel, BorderLayout.NORTH);
    add(contentPanel, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);
  }

  @Override
  protected void onClickNext() {
    // The provider, not this page, picks the page that follows; this page is passed as the one
    // being left.
    _nextPageProvider.requestTransition(getCrashlyticsWindow(), this, getTransitionHandler());
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }

  @Override
  public GoogleAnalyticsScreenView.Builder createScreenViewBuilder() {
    // Adds the organization id to the screen view the superclass builds.
    return super.createScreenViewBuilder().organizationId(_org.getId());
  }
}
