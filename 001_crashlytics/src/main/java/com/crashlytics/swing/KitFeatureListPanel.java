/*
 * Shows a kit's features as a vertical list inside a scroll pane: a header row, then one row per
 * feature with a title, an HTML description and a button, each row followed by a divider line.
 * Clicking a feature's button passes that feature to the KitFeaturesListPanelUiListener. The whole
 * list is rebuilt each time setKitFeatures is called. Through Scrollable, the panel fits the
 * viewport's width and scrolls only vertically.
 */
package com.crashlytics.swing;

import com.crashlytics.api.KitFeaturesDetail;
import com.crashlytics.tools.ide.app.BrowserPane;
import com.crashlytics.tools.ide.app.TextResource;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KitFeatureListPanel extends JPanel implements Scrollable {

  private final KitFeaturesListPanelUiListener _uiListener;

  // Scrolling

  @Override
  public Dimension getPreferredScrollableViewportSize() {
    return this.getPreferredSize();
  }

  @Override
  public int getScrollableUnitIncrement(final Rectangle visibleRect,
                                        final int orientation,
                                        final int direction) {
    // Scrolls by 20 pixels per unit step, whatever the orientation or direction.
    return 20;
  }

  @Override
  public int getScrollableBlockIncrement(final Rectangle visibleRect,
                                         final int orientation,
                                         final int direction) {
    // A block step is also 20 pixels, so a page scroll moves as far as a unit scroll.
    return 20;
  }

  @Override
  public boolean getScrollableTracksViewportWidth() {
    // Matches the viewport width, so rows fill the visible width instead of scrolling sideways.
    return true;
  }

  @Override
  public boolean getScrollableTracksViewportHeight() {
    // Not tied to the viewport height, so a long list scrolls vertically.
    return false;
  }

  public interface KitFeaturesListPanelUiListener {
    void onShowFeatureRequested(KitFeaturesDetail.Feature feature);
  }

  public KitFeatureListPanel(KitFeaturesDetail.Feature[] features, KitFeaturesListPanelUiListener uiListener) {
    setOpaque(false);

    setLayout(MigBoxLayout.createYAxisLayout());
    // Rows are built before _uiListener is set; this works because their button listeners read the
    // field only when clicked.
    addRowsFor(features);
    _uiListener = uiListener;
  }

  public void setKitFeatures(KitFeaturesDetail.Feature[] kitFeatures) {
    // Clears the header too, because addRowsFor adds it back on every rebuild.
    removeAll();
    addRowsFor(kitFeatures);
    this.revalidate();
  }

  private void addRowsFor(KitFeaturesDetail.Feature[] kitFeatures) {
    add(makeHeaderRow(), MigBoxLayout.FIX_Y);
    for (final KitFeaturesDetail.Feature feature : kitFeatures) {
      add(makeRow(feature), MigBoxLayout.FIX_Y);
      add(LayoutUtil.createExpandingSquare(UiConstants.APP_TABLE_GRID_COLOR), MigBoxLayout.FIX_Y);
    }
    // A VARY spacer at the end takes the extra height, so short lists stay at the top.
    add(LayoutUtil.createVerticalSpacer(), MigBoxLayout.VARY);
  }

  private JComponent makeHeaderRow() {
      final JLabel text
          = new JLabel(TextResource.KitFeatureSelectionPanel_kitFeatureHeader);
      text.setFont(UiUtils.createFont("Arial",
              10,
              Font.BOLD));
      text.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
      text.setBorder(BorderFactory.createEmptyBorder(10, 18, 10, 18));
      text.setBackground(UiConstants.COLOR_TABLE_HEADER_BACKGROUND);
      text.setOpaque(true);
      return text;
  }

  private static class Row extends JPanel {


    private final static int BUTTON_LEFT_SPACING = 30;

    public Row(String featureTitle, String featureDescription, ActionListener selectFeatureButtonListener) {
      JLabel title = new JLabel(featureTitle);
      title.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
      title.setFont(UiConstants.KIT_NAME_FONT);

      JLabel description = new JLabel(featureDescription);
      description.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
      description.setFont(UiConstants.KIT_NAME_FONT);

      // The description is shown as HTML in a BrowserPane at the secondary font size.
      BrowserPane descriptionPanel = new BrowserPane(featureDescription, UiConstants.FONT_SECONDARY.getSize());

      JPanel featureTitleAndDescription = LayoutUtil.createTransparentPanel(new BorderLayout());
      featureTitleAndDescription.add(title, BorderLayout.NORTH);
      featureTitleAndDescription.add(descriptionPanel, BorderLayout.CENTER);
      JButton selectFeatureButton = UiUtils.createFlatButton(TextResource.KitFeatureSelectionPanel_callToAction);
      selectFeatureButton.addActionListener(selectFeatureButtonListener);

      // Right-aligned with no gaps, plus a 30-pixel strut that keeps space between the description
      // and the button.
      JPanel buttonPanel = LayoutUtil.createTransparentPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      buttonPanel.add(Box.createHorizontalStrut(BUTTON_LEFT_SPACING));
      buttonPanel.add(selectFeatureButton);

      //make sure the browser pane size port doesn't make us fatter that we want to be
      descriptionPanel.setPreferredSize(new Dimension(1, 1));

      // The CENTER slot gets all width left over after the button panel, so the description's
      // width comes from the layout and not from its own preferred size.
      setOpaque(false);
      setLayout(new BorderLayout());
      add(featureTitleAndDescription, BorderLayout.CENTER);
      add(buttonPanel, BorderLayout.EAST);
    }
  }

  private JPanel makeRow(final KitFeaturesDetail.Feature feature) {
    // Each row's listener holds its own feature, so a click reports the feature of that row.
    Row row = new Row(feature.name, feature.description, new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        _uiListener.onShowFeatureRequested(feature);
      }
    });
    // The 18-pixel left and right insets match the header row's insets, so titles line up with the
    // header text.
    row.setBorder(BorderFactory.createEmptyBorder(20, 18, 20, 18));
    return row;
  }

}
