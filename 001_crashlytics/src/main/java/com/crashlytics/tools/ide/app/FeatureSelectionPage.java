/*
 * Builds the page where the user picks one feature. The page has a title at the top, a scrollable
 * FeatureSelectionView in the middle and only a back button at the bottom. When a feature is
 * chosen in the view, onSelected passes it to the FeatureSelectionHandler together with this page
 * and its transition handler, so the handler decides what happens next.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.tools.android.onboard.Feature;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Collection;
import java.util.EnumSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;

public class FeatureSelectionPage extends BackButtonAppPage implements FeatureSelectionView.FeatureSelectionAction {
  public static final String ID = "FeatureSelectionPage";
  private static final int BORDER_SIZE = 2;
  /**
   * This ARGB value, read with the alpha flag set, is white at alpha 0x08 out of 0xff, so it is
   * almost fully transparent.
   */
  private static final int BORDER_COLOR = 0x08ffffff;

  private final FeatureSelectionHandler _handler;

  public FeatureSelectionPage(AppPage back, FeatureSelectionHandler handler, String title,
      Collection<Feature> features) {
    super(back, ID, EnumSet.of(AppPage.PageConfig.BACK_BUTTON, AppPage.PageConfig.SMALL_RIBBON));

    _handler = handler;

    FeatureSelectionView selector = new FeatureSelectionView(features, this);
    CustomScrollPane selectorScroll = new CustomScrollPane(selector, false);
    // Horizontal scrolling is turned off, so the rows must fit the viewport width, and the list
    // only scrolls vertically.
    selectorScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    selectorScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    selectorScroll.setBorder(
        BorderFactory.createMatteBorder(BORDER_SIZE, 0, BORDER_SIZE, 0, new Color(BORDER_COLOR, true)));

    JLabel titleLabel = LayoutUtil.createTitleLabel(title);

    // Only the back button is placed; the forward slot is left absent.
    JPanel buttonPanel =
        LayoutUtil.createPageNavButtonPanel(Optional.of(getBackButton()), Optional
            .<JButton>absent());

    setLayout(new BorderLayout());
    add(titleLabel, BorderLayout.NORTH);
    add(selectorScroll, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);
  }

  public boolean isResponsive() {
    return true;
  }

  @Override public void onSelected(Feature feature) {
    // Optional.of throws if feature is null.
    _handler.featureSelected(this, getTransitionHandler(), Optional.of(feature));
  }

  @Override public boolean isInterruptable() {
    return false;
  }

  public interface FeatureSelectionHandler {
    /**
     * Gets the page where the choice was made and its transition handler; the feature always
     * arrives present from this page.
     */
    void featureSelected(AppPage current, PageTransitionHandler transitionHandler,
        Optional<Feature> feature);
  }
}
