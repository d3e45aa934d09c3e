/*
 * Builds a transparent row for one device, with an idiom icon in the west slot of a BorderLayout
 * and a two-line text stack in the center: the device name above a details line. The constructor
 * calls each private builder once and keeps no state, so the panel shows the device as it was at
 * construction.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Device;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Presents information about a particular {@link Device}, such as its idiom icon, device name and
 * details.
 */
public class DevicePanel extends JPanel {

  /**
   * Only this exact, case-sensitive value selects the phone icon; any other uiIdiom, including
   * null, gets the tablet icon.
   */
  private static final String PHONE_IDIOM = "phone";
  public static final ImageIcon PHONE_IDIOM_IMG = Resources.createIcon("resources/images/ui.idiom.phone.png");
  public static final ImageIcon TABLET_IDIOM_IMG = Resources.createIcon("resources/images/ui.idiom.tablet.png");
  private static final Font NAME_FONT = UiConstants.DEVICE_NAME_FONT;
  private static final Font DETAILS_FONT = UiConstants.DEVICE_DETAILS_FONT;
  private static final int VERT_SPACING = 1;
  private static final int HORIZ_SPACING = 10;
  public static final int IDIOM_TOP_PADDING = 3;
  public static final int IDIOM_LEFT_PADDING = 47;
  public static final int TEXT_TOP_PADDING = 2;

  public DevicePanel(final Device device) {
    setOpaque(false);
    setLayout(new BorderLayout(HORIZ_SPACING, 0));
    add(createIdiomPanel(device), BorderLayout.WEST);
    add(createTextPanel(device), BorderLayout.CENTER);
  }

  private JComponent createIdiomPanel(final Device device) {
    final JPanel panel = new JPanel();
    panel.setOpaque(false);
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    // Adds 3 pixels above and 47 to the left of the icon, with no right or bottom padding.
    panel.setBorder(new EmptyBorder(IDIOM_TOP_PADDING, IDIOM_LEFT_PADDING, 0, 0));
    final ImageIcon icon = PHONE_IDIOM.equals(device.uiIdiom) ? PHONE_IDIOM_IMG : TABLET_IDIOM_IMG;

    final JLabel iconLabel = new JLabel(icon, SwingConstants.RIGHT);

    // The preferred, minimum and maximum sizes are all pinned to the tablet image's dimensions,
    // whichever icon is shown, so the icon column is equally wide for phones and tablets and the
    // text starts at the same x. A smaller icon sits right-aligned inside that box.
    Dimension imgSize = new Dimension(TABLET_IDIOM_IMG.getIconWidth(),
                                      TABLET_IDIOM_IMG.getIconHeight());
    iconLabel.setPreferredSize(imgSize);
    iconLabel.setMinimumSize(imgSize);
    iconLabel.setMaximumSize(imgSize);
    panel.add(iconLabel);
    return panel;
  }

  private JComponent createTextPanel(final Device device) {
    JPanel textPanel = new JPanel();
    textPanel.setOpaque(false);
    textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
    textPanel.setBorder(BorderFactory.createEmptyBorder(TEXT_TOP_PADDING, 0, 0, 0));

    JLabel titleLabel = new JLabel(device.name);
    titleLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    titleLabel.setFont(NAME_FONT);
    textPanel.add(titleLabel);
    textPanel.add(Box.createRigidArea(new Dimension(1, VERT_SPACING)));

    // String concatenation renders a null field as "null". With manufacturer "Maker", model "M1"
    // and osVersion 19, the line reads "Maker M1  (API level 19)", with two spaces before the
    // parenthesis.
    String details = device.manufacturer + " " + device.model + "  (API level " + device.osVersion + ")";
    JLabel detailsLabel = new JLabel(details);
    detailsLabel.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
    detailsLabel.setFont(DETAILS_FONT);
    textPanel.add(detailsLabel);
    return textPanel;
  }
}
