/*
 * Builds one row of the kit list: a status icon and the kit logo on the left, the kit name and a
 * status line in the middle, and a forward arrow on the right. Clicking the arrow calls the
 * KitController with this row and its kit. The arrow's own mouse listeners are also attached to
 * the row panel and to the status label, so mouse events on those areas reach the same handlers.
 * setStatus swaps the icon and the status text in place, and setEnabled also applies to the labels
 * and the arrow. Rows after the first get a thin top separator line.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.LinkLabel;
import com.crashlytics.swing.MigBoxLayout;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class KitSelectionRow extends JPanel {

  private static final int BORDER_SIZE = 2;
  private static final int BORDER_COLOR = 0x08FFFFFF;
  private static final int IMAGE_WIDTH = 30;
  private static final int IMAGE_HEIGHT = 30;
  private static final int ROW_HEIGHT = 78;

  protected final Kit _kit;
  private final KitController _rowController;
  private final JLabel _descriptionLabel;
  private final JComponent _titlePane;
  private final JLabel _statusIndicator;
  private final LinkLabel _forwardArrow;
  /**
   * Not final: replaced by setStatus each time the list receives new statuses.
   */
  private KitStatus _status;

  public KitSelectionRow(int index, Kit kit, KitStatus kitStatus, KitController controller) {
    _kit = kit;
    _status = kitStatus;
    _rowController = controller;

    _descriptionLabel = createDescriptionLabel(_kit, _status);

    _forwardArrow = new LinkLabel();
    _forwardArrow.setNormalIcon(Resources.createIcon("resources/controls/control.forward.normal.png"));
    _forwardArrow.setHoverIcon(Resources.createIcon("resources/controls/control.forward.hover.png"));
    _forwardArrow.setDisabledIcon(Resources.createIcon("resources/controls/control.forward.disabled.png"));
    // The 30-pixel side padding belongs to the arrow component, so it widens the area that
    // receives the arrow's mouse events.
    _forwardArrow.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 30));
    _forwardArrow.setAction(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Only reports the row and the kit; the controller decides what happens, if anything.
        _rowController.onKitAction(KitSelectionRow.this, _kit);
      }
    });

    Optional<JComponent> optionalLogoImage = createLogoImage(_kit.getImagePath());

    _titlePane = createLabel(_kit.getPrettyName(), UiConstants.COLOR_TEXT_PRIMARY, UiConstants.KIT_NAME_FONT);

    // Copying the listeners makes the row background and the description label reach the same
    // handlers as the arrow; the title pane and the icons get none.
    for (MouseListener mouseListener : _forwardArrow.getMouseListeners()) {
      addMouseListener(mouseListener);
      _descriptionLabel.addMouseListener(mouseListener);
    }

    setLayout(new BorderLayout());
    setBorder(createBorderFor(index));
    setOpaque(false);
    // Sets the preferred height to ROW_HEIGHT (78 pixels); the preferred width is only 1.
    setPreferredSize(new Dimension(1, ROW_HEIGHT));

    // Kept in a field so setStatus can change its icon later.
    _statusIndicator = createStatusIndicator(_status.getStatusIcon());
    add(createImagePanel(optionalLogoImage, _statusIndicator), BorderLayout.WEST);
    add(createDescriptionPanel(_titlePane, _descriptionLabel), BorderLayout.CENTER);
    add(LayoutUtil.centerVertically(_forwardArrow), BorderLayout.EAST);
  }

  public Kit getKit() {
    return _kit;
  }

  /**
   * Changes the existing icon and label instead of rebuilding the row.
   */
  public void setStatus(KitStatus newStatus) {
    _status = newStatus;
    _statusIndicator.setIcon(_status.getStatusIcon());
    _descriptionLabel.setText(createStatusTextFor(_kit, _status));
  }

  public KitStatus getStatus() {
    return _status;
  }

  @Override
  public void setEnabled(boolean enabled) {
    // The logo and the status icon are not changed here; the logo's disabled icon is the same
    // image, so it looks the same either way.
    super.setEnabled(enabled);
    _descriptionLabel.setEnabled(enabled);
    _titlePane.setEnabled(enabled);
    _forwardArrow.setEnabled(enabled);
  }

  private static Component createDescriptionPanel(JComponent titlePane, JComponent descriptionPane) {
    // Title and description are stacked on the Y axis with FIX_Y, and the stack is then centered
    // in the row's height.
    JPanel descriptionPanel = LayoutUtil.createYAxisMigBoxPanel(0);
    descriptionPanel.add(titlePane, MigBoxLayout.FIX_Y);
    descriptionPanel.add(descriptionPane, MigBoxLayout.FIX_Y);
    return LayoutUtil.centerVertically(descriptionPanel);
  }

  private static JPanel createImagePanel(Optional<JComponent> optionalLogoImage, JLabel statusIndicator) {
    JPanel p = LayoutUtil.createTransparentPanel(new BorderLayout());
    p.add(LayoutUtil.centerVertically(statusIndicator), BorderLayout.WEST);

    JComponent imagePanel = createImageWrapper(optionalLogoImage);
    imagePanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));

    p.add(LayoutUtil.centerVertically(imagePanel), BorderLayout.CENTER);
    return p;
  }

  private static JLabel createDescriptionLabel(Kit kit, KitStatus status) {
    JLabel label = new JLabel(createStatusTextFor(kit, status));
    label.setFont(UiUtils.createFont("Arial", UiConstants.FONT_SECONDARY.getSize(), Font.PLAIN));
    label.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
    return label;
  }

  /**
   * The text depends on the kit having a version. For example, INSTALLED formats its text with
   * that version, while NEW shows the kit's description. A kit without a version gets empty text
   * and a debug log line.
   */
  private static String createStatusTextFor(Kit kit, KitStatus status) {
    if (kit.getVersion().isPresent()) {
      return UiUtils.toHtml(status.makeStatusText(kit.getDescription(), kit.getVersion().get()), "left");
    }
    DeveloperTools.logD("Crashlytics was unable to pull version from kit.");
    return "";
  }

  private static JComponent createImageWrapper(Optional<JComponent> image) {
    JPanel imageHolder = LayoutUtil.createTransparentPanel(new BorderLayout());
    // The holder is 30 by 30 even when there is no logo, so rows with and without logos line up.
    imageHolder.setPreferredSize(new Dimension(IMAGE_WIDTH, IMAGE_HEIGHT));
    if (image.isPresent()) {
      imageHolder.add(image.get(), BorderLayout.CENTER);
    }
    return imageHolder;
  }

  /**
   * With no image path the result is absent, and createImageWrapper then leaves the 30 by 30
   * holder empty.
   */
  private static Optional<JComponent> createLogoImage(Optional<String> filename) {
    if (!filename.isPresent()) {
      return Optional.absent();
    }

    JLabel imageLabel = new JLabel();
    ImageIcon imageIcon = Resources.createIcon(filename.get());
    imageLabel.setIcon(imageIcon);
    // Using the same image for the disabled state stops Swing from greying the logo when the row
    // is disabled.
    imageLabel.setDisabledIcon(imageIcon);
    return Optional.<JComponent> of(imageLabel);
  }

  private static JLabel createLabel(String caption, Color color, Font font) {
    JLabel label = new JLabel(caption);
    label.setVerticalTextPosition(SwingConstants.TOP);
    label.setForeground(color);
    label.setFont(font);
    return label;
  }

  private static JLabel createStatusIndicator(ImageIcon statusImage) {
    JLabel imageLabel = new JLabel(statusImage);
    imageLabel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));
    imageLabel.setOpaque(false);
    return imageLabel;
  }

  /**
   * Index 0 gets only padding. Every later row adds a BORDER_SIZE (2 pixel) line on top, so the
   * lines fall between rows and never above the first one.
   */
  private Border createBorderFor(int index) {
    final int verticalBorder = 4;
    final int horizontalBorder = 8;

    if (index > 0) {
      return BorderFactory.createCompoundBorder(
          BorderFactory.createMatteBorder(BORDER_SIZE, 0, 0, 0, new Color(BORDER_COLOR, true)),
          BorderFactory.createEmptyBorder(verticalBorder, horizontalBorder, verticalBorder, horizontalBorder));
    } else {
      return BorderFactory.createEmptyBorder(verticalBorder, horizontalBorder, verticalBorder, horizontalBorder);
    }
  }
}
