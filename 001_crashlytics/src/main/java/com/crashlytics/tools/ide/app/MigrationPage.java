/*
 * Splash page that shows a Crashlytics-to-Fabric image sequence with a single Next button. The
 * constructor places a horizontal row of three icons above a text image, centered in both
 * directions. Clicking Next asks the supplied provider to move from this page using the default
 * transition handler.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.MigBoxLayout;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.util.EnumSet;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A splash page showing the move from Crashlytics to Fabric.
 */
public class MigrationPage extends AppPage {

  public static final String ID = "Migration";

  // Images
  private static final ImageIcon ICON_CRASHLYTICS =
      Resources.createIcon("resources/images/migration_crashicon-white.png");
  private static final ImageIcon ICON_ARROW =
      Resources.createIcon("resources/images/migration_arrow.png");
  private static final ImageIcon ICON_FABRIC =
      Resources.createIcon("resources/images/migration_fabric.png");
  private static final ImageIcon ICON_TEXT =
      Resources.createIcon("resources/images/migration_text.png");

  private final AppPageProvider _nextPageProvider;

  public MigrationPage(AppWindow shell, AppPageProvider nextPageProvider) {
    super(shell, ID, EnumSet.of(PageConfig.NEXT_BUTTON));

    _nextPageProvider = nextPageProvider;

    JPanel crashToFabricPanel = LayoutUtil.createTransparentPanel();
    crashToFabricPanel.setLayout(MigBoxLayout.createXAxisLayout());
    // Flexible spacers on both sides center the three fixed-width icons horizontally.
    crashToFabricPanel.add(LayoutUtil.createHorizontalSpacer(), MigBoxLayout.FLEXIBLE);
    crashToFabricPanel.add(LayoutUtil.centerVertically(new JLabel(ICON_CRASHLYTICS)), MigBoxLayout.FIX_X);
    crashToFabricPanel.add(LayoutUtil.centerVertically(new JLabel(ICON_ARROW)), MigBoxLayout.FIX_X);
    crashToFabricPanel.add(LayoutUtil.centerVertically(new JLabel(ICON_FABRIC)), MigBoxLayout.FIX_X);
    crashToFabricPanel.add(LayoutUtil.createHorizontalSpacer(), MigBoxLayout.FLEXIBLE);

    JPanel contentPanel = LayoutUtil.createTransparentPanel();
    contentPanel.setLayout(MigBoxLayout.createYAxisLayout());
    contentPanel.add(LayoutUtil.createVerticalSpacer(), MigBoxLayout.FLEXIBLE);
    contentPanel.add(LayoutUtil.centerHorizontally(crashToFabricPanel), MigBoxLayout.FIX_Y);
    // A fixed 60-pixel gap separates the icon row from the text image. The flexible spacers above
    // and below center the whole block vertically.
    contentPanel.add(Box.createVerticalStrut(60), MigBoxLayout.FIX_Y);
    contentPanel.add(LayoutUtil.centerHorizontally(new JLabel(ICON_TEXT)), MigBoxLayout.FIX_Y);
    contentPanel.add(LayoutUtil.createVerticalSpacer(), MigBoxLayout.FLEXIBLE);

    // Only the next button is passed, matching the NEXT_BUTTON page config, so the page has no
    // back button.
    JPanel buttonPanel = LayoutUtil.createPageNavButtonPanel(
        Optional.absent(),
        Optional.of(getNextButton()));

    setLayout(new BorderLayout());
    add(contentPanel, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);
  }

  @Override
  public void onClickNext() {
    // Uses the default transition handler, whereas LoginPage asks for a cross-fade.
    _nextPageProvider.requestTransition(getCrashlyticsWindow(), this, getTransitionHandler());
  }

  @Override
  public boolean isInterruptable() {
    // Returns true, the opposite of LoginPage.
    return true;
  }
}
