/*
 * Builds a transparent two-row Swing summary of one release over a painted background image. The
 * top row has a back link, the centered display and build versions with the distribution time, and
 * an add-testers image button. The bottom row has three count columns: people, accepted and
 * installed. The constructor creates every label once and then lays them out, so setRelease only
 * rewrites label text. Presses on the two side controls are forwarded to the owning page through
 * goBack and showAddTesters.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Release;
import com.crashlytics.swing.LinkLabel;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.borders.RowBorder;
import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.ide.app.ota.OtaDistributionStatusPage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.DateFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class DistributionStatusSummaryPanel extends JPanel {
  /**
   * The images are loaded once when the class is initialized and are shared by every instance of
   * the panel.
   */
  private static final BufferedImage BACKGROUND = Resources.createImage("resources/Backgrounds/background.window.center.dark.png");
  private static final BufferedImage ADD_TESTER_NORMAL = Resources.createImage("resources/controls/control.button.add.tester.normal.png");
  private static final BufferedImage ADD_TESTER_HOVER = Resources.createImage("resources/controls/control.button.add.tester.hover.png");
  private static final BufferedImage ADD_TESTER_ACTIVE = Resources.createImage("resources/controls/control.button.add.tester.active.png");

  /**
   * The first %s receives the formatted date and the second the formatted time, so the label reads
   * "Distributed", then the date, then the time, separated by spaces.
   */
  private static final String DISTRIBUTED_FORMAT = "Distributed %s %s";
  private static final DateFormat DISTRIBUTED_DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);
  private static final DateFormat DISTRIBUTED_TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);

  private static final Font COUNT_NUMBER_FONT = UiUtils.createSystemFont(16, Font.BOLD);
  private static final Font COUNT_LABEL_FONT = UiUtils.createSystemFont(10, Font.BOLD);
  private static final Font BUILDS_BUTTON_FONT = UiUtils.createSystemFont(10, Font.PLAIN);
  private static final Font VERSION_FONT = UiUtils.createSystemFont(12, Font.BOLD);
  private static final Font DISTRIBUTION_TIMESTAMP_FONT = UiUtils.createSystemFont(12, Font.PLAIN);

  private static final int APP_INFO_VERTICAL_GAP = 3;
  private static final int SUMMARY_COUNT_VERTICAL_GAP = 5;
  private static final int VERSION_HORIZONTAL_GAP = 5;
  private static final int BORDER_GAP = 10;
  private static final int SIDE_BUTTON_WIDTH = 50;
  /**
   * Each row's preferred height is forced to one of these values, so row heights in the vertical
   * BoxLayout do not follow the size of the labels' text.
   */
  private static final int FIXED_HEADER_HEIGHT = 56;
  private static final int FIXED_SUMMARY_HEIGHT = 57;

  /**
   * Owning page that receives the navigation requests from the two header controls.
   */
  private final OtaDistributionStatusPage _page;

  private JLabel _displayVersionLabel;
  private JLabel _buildVersionLabel;
  private JLabel _distributionTimeLabel;

  private JLabel _peopleCountNumberLabel;
  private JLabel _acceptedNumberLabel;
  private JLabel _installedNumberLabel;

  private JLabel _peopleCountDescLabel;
  private JLabel _acceptedDescLabel;
  private JLabel _installedDescLabel;

  /**
   * initComponents must run first, because the layout methods add the label fields to panels, and
   * those fields would still be null otherwise.
   */
  public DistributionStatusSummaryPanel(OtaDistributionStatusPage page) {
    _page = page;
    initComponents();
    layoutComponents();
  }

  /**
   * A null release is ignored, and the labels keep whatever they showed before. The accepted and
   * installed descriptions never change, and only the people description is switched between
   * singular and plural.
   */
  public void setRelease(Release release) {
    if (release != null) {
      _displayVersionLabel.setText(release.summary.displayVersion);
      // The build version is wrapped in parentheses, so "42" is shown as "(42)" next to the
      // display version.
      _buildVersionLabel.setText("(" + release.summary.buildVersion + ")");

      // The same receivedAt value is formatted twice, in the short date style and the short time
      // style of the default locale.
      String dateText = DISTRIBUTED_DATE_FORMAT.format(release.summary.receivedAt);
      String timeText = DISTRIBUTED_TIME_FORMAT.format(release.summary.receivedAt);
      _distributionTimeLabel.setText(String.format(DISTRIBUTED_FORMAT, dateText, timeText));

      _peopleCountNumberLabel.setText(Long.toString(release.getPeopleCount()));
      // Only a count of exactly 1 gives "PERSON". A count of 0 or 5 gives "PEOPLE".
      _peopleCountDescLabel.setText(release.getPeopleCount() == 1 ? "PERSON" : "PEOPLE");
      _acceptedNumberLabel.setText(Long.toString(release.getAcceptedCount()));
      _installedNumberLabel.setText(Long.toString(release.getInstalledCount()));
    }
  }

  /**
   * The image is drawn unscaled at the top-left corner after the default painting. Children paint
   * after paintComponent, so the labels appear on top of it.
   */
  @Override protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    g.drawImage(BACKGROUND, 0, 0, null);
  }

  private void initComponents() {
    _displayVersionLabel = createStyledLabel("", JLabel.CENTER, VERSION_FONT, UiUtils.COLOR_TEXT_PRIMARY);
    _buildVersionLabel = createStyledLabel("", JLabel.CENTER, VERSION_FONT, UiUtils.COLOR_TEXT_SECONDARY);
    _distributionTimeLabel = createStyledLabel("", JLabel.CENTER, DISTRIBUTION_TIMESTAMP_FONT, UiUtils.COLOR_TEXT_SECONDARY);

    _peopleCountNumberLabel = createCountNumberLabel(0L);
    _peopleCountDescLabel = createCountLabel("PEOPLE");
    _acceptedNumberLabel = createCountNumberLabel(0L);
    _acceptedDescLabel = createCountLabel("ACCEPTED");
    _installedNumberLabel = createCountNumberLabel(0L);
    _installedDescLabel = createCountLabel("INSTALLED");
  }

  private void layoutComponents() {
    // The panel is non-opaque, so the default painting does not fill the background and the image
    // drawn in paintComponent stays visible.
    setOpaque(false);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    add(createHeaderPanel());
    add(createSummaryPanel());
  }

  private JPanel createSummaryPanel() {
    JPanel panel = new JPanel();
    panel.setOpaque(false);
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    Border emptyBorder = BorderFactory.createEmptyBorder(BORDER_GAP, BORDER_GAP, BORDER_GAP, BORDER_GAP);
    // RowBorder is the outer border and the 10-pixel empty padding sits inside it.
    Border border = BorderFactory.createCompoundBorder(new RowBorder(), emptyBorder);
    panel.setBorder(border);

    panel.add(createCountPanel(_peopleCountNumberLabel, _peopleCountDescLabel));
    panel.add(createCountPanel(_acceptedNumberLabel, _acceptedDescLabel));
    panel.add(createCountPanel(_installedNumberLabel, _installedDescLabel));
    
    // The width computed from the three count columns is kept, and only the height is pinned.
    panel.setPreferredSize(new Dimension(panel.getPreferredSize().width, FIXED_SUMMARY_HEIGHT));

    return panel;
  }

  private JPanel createHeaderPanel() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setOpaque(false);

    Border emptyBorder = BorderFactory.createEmptyBorder(BORDER_GAP, BORDER_GAP, BORDER_GAP, BORDER_GAP);
    Border border = BorderFactory.createCompoundBorder(new RowBorder(), emptyBorder);
    panel.setBorder(border);

    // The side controls take their preferred widths at WEST and EAST, and the app info panel fills
    // the space left in CENTER.
    panel.add(createBuildsButton(), BorderLayout.WEST);
    panel.add(createAppInfoPanel(), BorderLayout.CENTER);
    panel.add(createAddTestersButton(), BorderLayout.EAST);
    
    panel.setPreferredSize(new Dimension(panel.getPreferredSize().width, FIXED_HEADER_HEIGHT));

    return panel;
  }

  private Component createAddTestersButton() {
    // The casts choose the icon-and-text constructor overload when passing nulls. The image icons
    // set below provide all of the label's appearance.
    LinkLabel label = new LinkLabel((Icon) null, (String) null, SwingConstants.CENTER);
    label.setNormalIcon(new ImageIcon(ADD_TESTER_NORMAL));
    label.setHoverIcon(new ImageIcon(ADD_TESTER_HOVER));
    label.setActiveIcon(new ImageIcon(ADD_TESTER_ACTIVE));
    // Both side controls are SIDE_BUTTON_WIDTH wide, which keeps the center column, and so the
    // version text, horizontally centered in the header.
    label.setPreferredSize(new Dimension(SIDE_BUTTON_WIDTH, label.getPreferredSize().height));

    label.addMouseListener(new MouseAdapter() {
      // The action fires on press rather than on click, and only for the left button.
      @Override public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
          _page.showAddTesters();
        }
      }
    });

    return label;
  }

  private Component createBuildsButton() {
    LinkLabel label = new LinkLabel("\u25c0 Builds", null, SwingConstants.LEFT);
    label.setFont(BUILDS_BUTTON_FONT);
    label.setNormalColor(UiUtils.COLOR_TEXT_SECONDARY);
    label.setHoverColor(UiUtils.COLOR_TEXT_PRIMARY);
    label.setActiveColor(UiUtils.COLOR_TEXT_PRIMARY.darker());
    // The width matches the add-testers button on the opposite side.
    label.setPreferredSize(new Dimension(SIDE_BUTTON_WIDTH, label.getPreferredSize().height));

    label.addMouseListener(new MouseAdapter() {
      @Override public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isLeftMouseButton(e)) {
          _page.goBack();
        }
      }
    });

    return label;
  }

  private Component createAppInfoPanel() {
    // The version row sits above the distribution time, separated by a 3-pixel vertical gap.
    JPanel panel = new JPanel(new BorderLayout(0, APP_INFO_VERTICAL_GAP));
    panel.setOpaque(false);
    panel.add(createVersionInfoPanel(), BorderLayout.NORTH);
    panel.add(_distributionTimeLabel, BorderLayout.SOUTH);
    return panel;
  }

  private JPanel createVersionInfoPanel() {
    JPanel panel = new JPanel();
    panel.setOpaque(false);
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

    // Glue on both sides centers the pair of version labels, which are separated by a fixed
    // 5-pixel strut.
    panel.add(Box.createHorizontalGlue());
    panel.add(_displayVersionLabel);
    panel.add(Box.createHorizontalStrut(VERSION_HORIZONTAL_GAP));
    panel.add(_buildVersionLabel);
    panel.add(Box.createHorizontalGlue());

    return panel;
  }

  private JPanel createCountPanel(JLabel valueLabel, JLabel descLabel) {
    // The count value fills the center, and its description sits 5 pixels below it.
    JPanel panel = new JPanel(new BorderLayout(0, SUMMARY_COUNT_VERTICAL_GAP));
    panel.setOpaque(false);
    panel.add(valueLabel, BorderLayout.CENTER);
    panel.add(descLabel, BorderLayout.SOUTH);
    return panel;
  }

  /**
   * Every count label starts at "0" until setRelease supplies real values.
   */
  private JLabel createCountNumberLabel(long number) {
    return createStyledLabel(Long.toString(number), JLabel.CENTER, COUNT_NUMBER_FONT, UiUtils.COLOR_TEXT_PRIMARY);
  }

  private JLabel createCountLabel(String text) {
    return createStyledLabel(text, JLabel.CENTER, COUNT_LABEL_FONT, UiUtils.COLOR_TEXT_SECONDARY);
  }

  private JLabel createStyledLabel(String text, int textAlign, Font font, Color color) {
    JLabel label = new JLabel(text, textAlign);
    label.setFont(font);
    label.setForeground(color);
    return label;
  }
}
