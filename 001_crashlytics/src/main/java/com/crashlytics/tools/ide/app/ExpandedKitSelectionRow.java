/*
 * Builds one Swing row that shows a kit, with its image on the left, its title and description in
 * the middle and an action control on the right. The constructor builds each child through the
 * static factories below, then places them in a BorderLayout. The tutorials flag from
 * PluginProperties picks one of two looks: a forward-arrow LinkLabel with a status icon and a
 * bottom grid line, or a FlatButton whose text names the kit status, beside a white-bordered
 * image. Activating the control calls the controller's onKitAction with this row and its kit. The
 * only state that changes afterwards is _status, which refreshStatus shows as either button text
 * or the status icon.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.FlatButton;
import com.crashlytics.swing.JideBoxLayout;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.LinkLabel;
import com.crashlytics.swing.UIConstantsLabs;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.android.PluginProperties;
import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Display a kit. 
 */
public class ExpandedKitSelectionRow extends JPanel implements KitSelectionRow {
  public static final int ROW_HEIGHT = 88;
  public static final int ROW_WIDTH = UiConstants.APP_CONTENTS_WIDTH;

  private static final int PADDING = 8;
  private static final int IMAGE_BORDER_THICKNESS = 1;
  private static final int IMAGE_HEIGHT = 86;
  private static final int BUTTON_HEIGHT = 29;
  private static final int IMAGE_WIDTH = 90;
  private static final int BUTTON_WIDTH = 66;
  /**
   * Width left for the title and description once the button, the image and one padding are taken
   * out: ROW_WIDTH - 66 - 90 - 8, which is ROW_WIDTH - 164.
   */
  private static final int DESCRIPTION_WIDTH = ROW_WIDTH - BUTTON_WIDTH - IMAGE_WIDTH - PADDING;

  private final Kit _kit;
  private final KitController _rowController;
  private final Component _descriptionPane;
  private final JComponent _button;
  private final Optional<JComponent> _imagePane;
  private final Component _titlePane;
  private final JPanel _buttonPanel;
  private final JPanel _kitDescriptionPanel;
  private final JLabel _statusIndicatorLabel;
  /**
   * The one field that is not final; it is replaced by refreshStatus and read back by getStatus.
   */
  private KitStatus _status;


  public ExpandedKitSelectionRow(final int index, final Kit kit, final KitStatus kitStatus,
      final KitController controller) {
    _kit = kit;
    _status = kitStatus;
    _rowController = controller;
    // A kit with no description shows an empty string, but the Learn more link URL is still passed
    // on.
    _descriptionPane = createDescriptionTextPane((String) _kit.getDescription().or(""),
        _kit.getLearnMoreUrl(), DESCRIPTION_WIDTH);
    ActionListener actionListener = new ActionListener() {
      @Override public void actionPerformed(ActionEvent e) {
        // The row itself goes to the controller along with the kit, so the controller gets the row
        // whose action was triggered.
        _rowController.onKitAction(ExpandedKitSelectionRow.this, _kit);
      }
    };
    _button = createButton(getStatusText(_status), BUTTON_WIDTH, BUTTON_HEIGHT, actionListener);
    _imagePane = createImage(_kit.getImagePath());
    _titlePane = createLabel(_kit.getPrettyName(), UiConstants.COLOR_TEXT_PRIMARY, UiConstants.KIT_NAME_FONT);

    // Hack: The first row has extra padding at the top
    int topPadding =
        index == 0 ? PADDING : 4;
    // In the tutorials layout the row has no side padding, so its separator line and arrow reach
    // the row edges.
    int leftRightPadding = (PluginProperties.isKitFeatureTutorialsEnabled() ? 0 : PADDING);
    setBorder(BorderFactory.createEmptyBorder(topPadding, leftRightPadding, 4, leftRightPadding));
    setLayout(new BorderLayout());
    setOpaque(false);

    _kitDescriptionPanel = createDescriptionPanel(_titlePane, _descriptionPane);
    _buttonPanel = createButtonPanel(_button);

    _statusIndicatorLabel = createStatusIndicator(_status.getStatusIcon());

    add(createImagePanel(_imagePane, _statusIndicatorLabel), BorderLayout.WEST);
    add(_kitDescriptionPanel, BorderLayout.CENTER);
    add(_buttonPanel, BorderLayout.EAST);
    
    if (PluginProperties.isKitFeatureTutorialsEnabled()) {
      // Each mouse listener already on the arrow control is copied onto the whole row and onto the
      // description, so the mouse reaches the same handlers there as on the arrow. Listeners added
      // to the control later are not copied.
      for (MouseListener mouseListener : _button.getMouseListeners()) {
        addMouseListener(mouseListener);
        _descriptionPane.addMouseListener(mouseListener);
      }
      
      add(LayoutUtil.createHorizontalLine(UIConstantsLabs.APP_TABLE_GRID_COLOR), BorderLayout.SOUTH);
    }
  }

  /**
   * Icon label with left padding. createImagePanel adds it to the layout only when tutorials are
   * on, yet refreshStatus may still set its icon in the other layout.
   */
  private static JLabel createStatusIndicator(ImageIcon statusImage) {
    JLabel imageLabel = new JLabel(statusImage);
    imageLabel.setBorder(BorderFactory.createEmptyBorder(0, PADDING, 0, 0));
    imageLabel.setOpaque(false);
    return imageLabel;
  }

  @Override public Kit getKit() {
    return _kit;
  }

  @Override
  public void refreshStatus(KitStatus newStatus) {
    _status = newStatus;
    // A JButton control shows the status as text. Otherwise only the indicator icon changes, and
    // the arrow itself is left as it is.
    if (_button instanceof JButton) {
      ((JButton) _button).setText(getStatusText(_status));
    } else {
      _statusIndicatorLabel.setIcon(_status.getStatusIcon());
    }
  }

  @Override
  public KitStatus getStatus() {
    return _status;
  }

  @Override
  public void displayKitActionView(boolean enable) {
    // The layout is revalidated and repainted after the enabled state changes, so the new look
    // appears at once.
    setEnabled(enable);
    revalidate();
    repaint();
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Swing does not pass setEnabled on to child components, so the title, description and action
    // control are set here one by one.
    super.setEnabled(enabled);
    _descriptionPane.setEnabled(enabled);
    _titlePane.setEnabled(enabled);
    _button.setEnabled(enabled);
  }

  private static JPanel createButtonPanel(Component statusButton) {
    JPanel actionButtonPanel = LayoutUtil.createJideBoxPanel(JideBoxLayout.Y_AXIS, 0);
    actionButtonPanel.add(statusButton, JideBoxLayout.FIX);
    return actionButtonPanel;
  }

  private static JPanel createDescriptionPanel(Component titlePane, Component descriptionPane) {
    // A 3-pixel gap parts the title from the description. The title keeps its own height, while
    // the description, placed as VARY, takes whatever height is left.
    JPanel descriptionPanel = LayoutUtil.createJideBoxPanel(JideBoxLayout.Y_AXIS, 3);
    descriptionPanel.add(titlePane, JideBoxLayout.FIX);
    descriptionPanel.add(descriptionPane, JideBoxLayout.VARY);
    return descriptionPanel;
  }

  private static JPanel createImagePanel(Optional<JComponent> image, JLabel statusIndicator) {
    JPanel imagePanel = LayoutUtil.createJideBoxPanel(JideBoxLayout.Y_AXIS, 0);
    imagePanel.add(createImageWrapper(image), JideBoxLayout.FIX);
    // The glue expands, but the 'fixed' child does not. So the parent is aligned to the top of the
    // row.
    imagePanel.add(Box.createVerticalGlue(), JideBoxLayout.VARY);
    imagePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, PADDING));
    
    // With tutorials on, the status icon sits to the left of the image, centred vertically.
    if (PluginProperties.isKitFeatureTutorialsEnabled()) {
      JPanel imageAndStatusPanel = LayoutUtil.createJideBoxPanel(JideBoxLayout.X_AXIS, 0);
      imageAndStatusPanel.add(LayoutUtil.centerVertically(statusIndicator), JideBoxLayout.FIX);
      imageAndStatusPanel.add(imagePanel);
      
      return imageAndStatusPanel;
    } else {
      return imagePanel;
    }
  }

  private static Component createDescriptionTextPane(String description,
      Optional<String> url, int width) {
    // With tutorials on, the Learn more link is dropped whatever URL the kit has.
    url = PluginProperties.isKitFeatureTutorialsEnabled() ? Optional.<String>absent() : url;
    BrowserPane textHolder = BrowserPane.buildWithLink(description, "Learn more...", url);
    textHolder.setAlignmentY(Component.TOP_ALIGNMENT);
    textHolder.setEditable(false);
    textHolder.setOpaque(false);
    textHolder.setCursor(Cursor.getDefaultCursor());
    // The preferred height of 1 sets only the width, which is DESCRIPTION_WIDTH when called from
    // the constructor. The real height comes from the VARY slot in the description panel.
    textHolder.setPreferredSize(new Dimension(width, 1));
    textHolder.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
    return textHolder;
  }

  private static JComponent createImageWrapper(Optional<JComponent> image) {
    JPanel imageHolder = LayoutUtil.createTransparentPanel();
    // The white border is drawn only in the layout without tutorials.
    if (!PluginProperties.isKitFeatureTutorialsEnabled()) {
      imageHolder.setBorder(BorderFactory.createLineBorder(Color.WHITE, IMAGE_BORDER_THICKNESS));
    }
    // The preferred and maximum sizes are both fixed at 90x86, so the FIX slot in the image panel
    // keeps the image box that size.
    imageHolder.setPreferredSize(new Dimension(IMAGE_WIDTH, IMAGE_HEIGHT));
    imageHolder.setMaximumSize(new Dimension(IMAGE_WIDTH, IMAGE_HEIGHT));
    if (image.isPresent()) {
      imageHolder.add(image.get());
    }

    return imageHolder;
  }

  private static Optional<JComponent> createImage(Optional<String> filename) {
    if (!filename.isPresent()) {
      return Optional.absent();
    } else {
      JLabel image = new JLabel();
      // Every "images/" in the path becomes "large-images/", so "images/kit.png" loads from
      // "large-images/kit.png".
      ImageIcon imageIcon = Resources.createIcon(filename.get()
          .replace("images/", "large-images/"));
      image.setIcon(imageIcon);
      // The same icon is used when disabled, so the picture does not turn grey when the row is
      // disabled.
      image.setDisabledIcon(imageIcon);

      // These offsets centre the icon in the 90x86 box. For example, a 60x40 icon gives x =
      // (90-60)/2 = 15 and y = (86-40)/2 = 23.
      int imageX = (IMAGE_WIDTH - imageIcon.getIconWidth()) / 2;
      int imageY = (IMAGE_HEIGHT - imageIcon.getIconHeight()) / 2;
      image.setLocation(imageX, imageY);
      image.setSize(image.getPreferredSize());
      return Optional.<JComponent>of(image);
    }
  }

  private static JComponent createButton(String text, int width, int height,
      ActionListener actionListener) {
    
    if (PluginProperties.isKitFeatureTutorialsEnabled()) {
      LinkLabel forwardButton = new LinkLabel();
      forwardButton.setNormalIcon(Resources.createIcon("resources/controls/control.forward.normal.png"));
      forwardButton.setHoverIcon(Resources.createIcon("resources/controls/control.forward.hover.png"));

      // The top and bottom borders centre the arrow in the 88-pixel row. For example, a 24-pixel
      // icon gets (88-24)/2 = 32 pixels above and below, plus a fixed 30 pixels at each side.
      int verticalPadding = (ROW_HEIGHT - forwardButton.getNormalIcon().getIconHeight()) / 2;
      forwardButton.setBorder(BorderFactory.createEmptyBorder(verticalPadding, 30, verticalPadding, 30));

      forwardButton.setAction(actionListener);
      
      return forwardButton;
    } else {
      // Without tutorials, the flat button carries the status text and is held at least 66x29 when
      // the constructor sizes it.
      FlatButton button = new FlatButton();
      button.setFont(UiConstants.KIT_STATUS_BUTTON_FONT);
      button.setText(text);
      button.setMinimumSize(new Dimension(width, height));
      button.setPreferredSize(new Dimension(width, height));
      button.addActionListener(actionListener);
  
      return button;
    }
  }

  private static JLabel createLabel(String caption, Color color, Font font) {
    JLabel label = new JLabel(caption);
    label.setVerticalTextPosition(SwingConstants.TOP);
    label.setForeground(color);
    label.setFont(font);
    return label;
  }

  /**
   * PENDING, INSTALLED, DETECTING, REQUIRES_UPGRADE and UPDATE each have their own text. Any other
   * status falls to the new-kit text. A null status throws NullPointerException at the switch.
   */
  private static String getStatusText(KitStatus status) {
    switch (status) {
      case PENDING:
        return TextResource.KitSelectionRow_pendingStatus;
      case INSTALLED:
        return TextResource.KitSelectionRow_installedStatus;
      case DETECTING:
        return TextResource.KitSelectionRow_detectingStatus;
      case REQUIRES_UPGRADE:
        return TextResource.KitSelectionRow_upgradeStatus;
      case UPDATE:
        return TextResource.KitSelectionRow_updateStatus;
      default:
        return TextResource.KitSelectionRow_newStatus;
    }
  }
}
