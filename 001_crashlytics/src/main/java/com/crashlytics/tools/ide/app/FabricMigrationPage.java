/*
 * Shows a static page with ribbon and logo images, a spinner and a line saying a new plugin is
 * downloading, all stacked top to bottom at absolute positions. transitionToThisPage slides this
 * page in from the current page and wires its next provider back to that same page. When
 * onClickNext runs, the flow therefore returns to where it came from instead of going forward.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.AnimationLabel;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.util.MathUtil;

import java.awt.Font;
import java.awt.Point;
import java.util.EnumSet;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class FabricMigrationPage extends AppPage {
  private static final String DOWNLOADING_UPGRADE_TEXT = "Downloading new plugin ...";

  private static final ImageIcon IMG_RIBBON = Resources.createIcon("resources/images/image.ribbon-large.png");

  /**
   * The x position comes from MathUtil.middleAlign on the app and icon widths, and the y position
   * from MathUtil.weightedAlign with weight 0.27.
   */
  private static final Point RIBBON_POSITION = new Point(
      MathUtil.middleAlign(UiConstants.APP_WIDTH, IMG_RIBBON.getIconWidth()),
      MathUtil.weightedAlign(UiConstants.APP_HEIGHT, IMG_RIBBON.getIconHeight(), 0.27));

  private static final ImageIcon IMG_LOGO = Resources.createIcon("resources/images/image.logo-text.png");

  /**
   * Placed 5 pixels below the ribbon's bottom edge; this relies on RIBBON_POSITION being
   * initialized first, which the order of the static fields guarantees.
   */
  private static final Point LOGO_POSITION = new Point(
      MathUtil.middleAlign(UiConstants.APP_WIDTH, IMG_LOGO.getIconWidth()),
      (int) RIBBON_POSITION.getY() + IMG_RIBBON.getIconHeight() + 5);

  private static final Font INTRO_FONT = UiConstants.INTRO_FONT;
  private static final int INSTRUCTIONS_ABSOLUTE_HEIGHT = 90;
  private static final int MIGRATION_PADDING = 20;
  private static final int INSTRUCTIONS_ABSOLUTE_Y = 85;
  public static final String ID = "FabricMigrationPage";

  private final AnimationLabel _spinner;
  private final AppPageProvider _nextPageProvider;

  private static final int LOGO_PADDING = 5;

  /**
   * Builds the page for the current window and slides to it; the anonymous provider ignores its
   * arguments and transitions back to currentPage.
   */
  public static void transitionToThisPage(final AppPage currentPage) {
    currentPage
        .getTransitionHandler(
        AnimationType.SLIDE,
        AnimationDirection.NORMAL)
        .transition(new FabricMigrationPage(
              currentPage.getCrashlyticsWindow(),
              new AppPageProvider() {
                @Override
                public void requestTransition(
                    AppWindow window, AppPage previousPage,
                    PageTransitionHandler pageHandler) {
                  pageHandler.transition(currentPage);
                }
              }));
  }

  public FabricMigrationPage(AppWindow window, AppPageProvider nextPageProvider) {
    super(window, ID, EnumSet.noneOf(PageConfig.class));
    addStaticImage(IMG_RIBBON, RIBBON_POSITION);
    addStaticImage(IMG_LOGO, LOGO_POSITION);

    _nextPageProvider = nextPageProvider;

    _spinner = AnimationLabel.createAnimationLabel(UiConstants.ANIM_SPINNER);
    // The size is fixed before positioning because the location computed next reads getWidth.
    _spinner.setSize(48, 48);

    _spinner.setLocation(new Point(
        MathUtil.middleAlign(UiConstants.APP_WIDTH, _spinner.getWidth()),
        LOGO_POSITION.y + IMG_LOGO.getIconHeight() + 20));

    add(_spinner);

    // The instance initializer sets the font before sizing, so the preferred size reflects
    // INTRO_FONT; the label is then placed 20 pixels below the spinner.
    final JLabel informationLabel = new JLabel(UiUtils.toHtml(DOWNLOADING_UPGRADE_TEXT, "left")) {{
      setFont(INTRO_FONT);
      setForeground(UiConstants.COLOR_TEXT_PRIMARY);
      setSize(getPreferredSize().width, getPreferredSize().height);
    }};
    informationLabel.setLocation(
        MathUtil.middleAlign(UiConstants.APP_WIDTH,
            informationLabel.getPreferredSize().width),
        _spinner.getY() + _spinner.getHeight() + 20);

    add(informationLabel);
  }

  @Override
  public void dispose() {
    // Releases the spinner's animation when the page is disposed.
    _spinner.dispose();
  }

  @Override
  public void onClickNext() {
    _nextPageProvider.requestTransition(
        getCrashlyticsWindow(),
        this,
        getTransitionHandler(
            AnimationType.SLIDE,
            AnimationDirection.NORMAL ));
  }

  @Override
  public boolean isInterruptable() {
    return true;
  }
}
