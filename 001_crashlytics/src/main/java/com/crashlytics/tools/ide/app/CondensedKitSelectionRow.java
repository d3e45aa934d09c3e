/*
 * Shows one kit as a horizontal Swing row: a fixed-size logo, a title with a description and
 * learn-more link, and a status button whose caption follows the row's current KitStatus. Pressing
 * the button hands the row and its kit to the KitController, which decides what happens next.
 * Callers update the row through refreshStatus, setEnabled and displayKitActionView. Widths come
 * from the shared content width so rows line up in a list, and rows after the first draw a faint
 * separator above themselves.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.FlatButton;
import com.crashlytics.swing.JideBoxLayout;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.UiConstants;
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

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class CondensedKitSelectionRow extends JPanel implements KitSelectionRow {
    public static final int ROW_WIDTH = UiConstants.APP_CONTENTS_WIDTH_WIDE - 15;

    private static final int BORDER_SIZE = 2;
    /**
     * This value is used with Color's alpha flag, so its top byte 0x08 is the alpha and the
     * separator is nearly transparent white.
     */
    private static final int BORDER_COLOR = 0x08FFFFFF;

    private static final int IMAGE_HEIGHT = 29;
    private static final int BUTTON_HEIGHT = IMAGE_HEIGHT;
    private static final int IMAGE_WIDTH = 29;
    private static final int BUTTON_WIDTH = 66;
    /**
     * The description text gets whatever part of ROW_WIDTH the 66-pixel button and the 29-pixel
     * image leave.
     */
    private static final int DESCRIPTION_WIDTH = ROW_WIDTH - BUTTON_WIDTH - IMAGE_WIDTH;

    protected final Kit _kit;
    private final KitController _rowController;

    private final JComponent _descriptionPane;
    private final JButton _statusButton;
    private final Optional<JComponent> _imagePane;
    private final JComponent _titlePane;
    private final JPanel _statusPanel;
    /**
     * refreshStatus replaces _status and getStatus reads it back; the button caption is derived
     * from it.
     */
    private KitStatus _status;
    private JPanel _kitDescriptionPanel;

    public CondensedKitSelectionRow(
        final int rowPosition,
        final Kit kit,
        final KitStatus initialStatus,
        final KitController rowController
        ) {
        _kit = kit;
        _status = initialStatus;
        _rowController = rowController;

        // A missing description shows as empty text, while the link uses the kit's optional
        // learn-more URL.
        _descriptionPane = createDescriptionTextPane(_kit.getDescription().or(""), _kit.getLearnMoreUrl(), DESCRIPTION_WIDTH);
        _statusButton = createButton(
            getStatusText(_status),
            BUTTON_WIDTH,
            BUTTON_HEIGHT);
        // createButton sets only a minimum size, so the preferred size is set here to hold the
        // button at 66 by 29.
        _statusButton.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGHT));

        _imagePane = createImage(_kit.getImagePath());
        _titlePane = createLabel(_kit.getPrettyName(), UiConstants.COLOR_TEXT_PRIMARY, UiConstants.KIT_NAME_FONT);

        _statusButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The row passes itself so the controller can act on this particular row.
                _rowController.onKitAction(CondensedKitSelectionRow.this, _kit);
            }
        });

        setLayout(new JideBoxLayout(this, BoxLayout.X_AXIS));
        setOpaque(false);

        // The image and status panels are added as "fix" and the description as "vary", matching
        // their fixed and derived widths.
        add(createImagePanel(_imagePane), "fix");
        _kitDescriptionPanel = createDescriptionPanel(_titlePane, _descriptionPane);
        _statusPanel = createStatusPanel(_statusButton);
        add(_kitDescriptionPanel, "vary");
        add(_statusPanel, "fix");
        // Only rows after the first get the 2-pixel top line. The first row gets the same 12/8
        // padding without it, so no line appears above the list.
        if(rowPosition > 0) {
            setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(BORDER_SIZE, 0, 0, 0, new Color(BORDER_COLOR, true)),
                BorderFactory.createEmptyBorder(12, 8, 12, 8)));
        } else {
            setBorder(BorderFactory.createEmptyBorder(12, 8, 12, 8));
        }
    }

    @Override
    public Kit getKit() {
        return _kit;
    }

    @Override
    public void refreshStatus(KitStatus newStatus) {
        _status = newStatus;
        _statusButton.setText(getStatusText(_status));
    }

    @Override
    public KitStatus getStatus() {
        return _status;
    }

    @Override
    public void displayKitActionView(boolean enable) {
        // Adding the status panel again moves it to the end of this row. It is already last, so
        // the order stays image, description, status, and revalidate then lays the row out again.
        add(_statusPanel, "fix");
        setEnabled(enable);
        revalidate();
        repaint();
    }

    /**
     * Swing does not pass the enabled state down to children, so the description, title and button
     * are switched here one by one. The image label is not switched, and it looks the same either
     * way because its disabled icon is the same image.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _descriptionPane.setEnabled(enabled);
        _titlePane.setEnabled(enabled);
        _statusButton.setEnabled(enabled);
    }

    private static JPanel createStatusPanel(Component kitActionButton) {
        JPanel actionButtonPanel = createJideBoxPanel(BoxLayout.Y_AXIS, 0);
        actionButtonPanel.add(kitActionButton, "fix");

        return actionButtonPanel;
    }

    private static JPanel createDescriptionPanel(JComponent titlePane, JComponent descriptionPane) {
        JPanel descriptionPanel = LayoutUtil.createTransparentPanel(new BorderLayout());

        descriptionPanel.add(titlePane, BorderLayout.NORTH);
        descriptionPanel.add(descriptionPane, BorderLayout.CENTER);

        return descriptionPanel;
    }

    private static JPanel createImagePanel(Optional<JComponent> image) {
        JPanel imagePanel = createJideBoxPanel(BoxLayout.Y_AXIS, 0);
        imagePanel.add(createImageWrapper(image), "fix");
        imagePanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 10));
        
        return imagePanel;
    }

    private static JPanel createJideBoxPanel(int axis, int gap) {
        JPanel jPanel = new JPanel();
        jPanel.setOpaque(false);
        jPanel.setLayout(new JideBoxLayout(jPanel, axis, gap));
        return jPanel;
    }

    private static JComponent createDescriptionTextPane(String text, Optional<String> url, int textPaneWidth) {
        BrowserPane textHolder = BrowserPane.buildWithLink(text, "Learn more...", url);

        textHolder.setEditable(false);
        textHolder.setOpaque(false);
        // The default cursor replaces the text cursor that a non-editable pane would otherwise
        // show.
        textHolder.setCursor(Cursor.getDefaultCursor());
        textHolder.setPreferredSize(new Dimension(textPaneWidth, 1));
        textHolder.setMaximumSize(new Dimension(textPaneWidth, 1));
        textHolder.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));
        
        return textHolder;
    }

    private static JComponent createImageWrapper(Optional<JComponent> image) {
        JPanel imageHolder = new JPanel();
        // A null layout keeps the position and size that createImage sets on the label; a layout
        // manager would override them.
        imageHolder.setLayout(null);
        imageHolder.setOpaque(false);
        imageHolder.setPreferredSize(new Dimension(IMAGE_WIDTH, IMAGE_HEIGHT));
        imageHolder.setMaximumSize(new Dimension(IMAGE_WIDTH, IMAGE_HEIGHT));

        if ( image.isPresent() ) {
            imageHolder.add(image.get());
        }

        return imageHolder;
    }

    // Create an image label using the image at the given path.
    private static Optional<JComponent> createImage(Optional<String> imagePath) {
        // With no image path the wrapper stays empty but still takes its 29 by 29 space.
        if ( !imagePath.isPresent() ) {
            return Optional.absent();
        }

        JLabel image = new JLabel();

        ImageIcon imageIcon = Resources.createIcon(imagePath.get());

        image.setIcon(imageIcon);
        image.setDisabledIcon(imageIcon);

        // Center the image horizontally and vertically within the wrapper panel.
        int imageX = (IMAGE_WIDTH - imageIcon.getIconWidth()) / 2;
        int imageY = (IMAGE_HEIGHT - imageIcon.getIconHeight()) / 2;
        
        image.setLocation(imageX, imageY);
        // Inside the wrapper's null layout nothing sizes the label, so it is given its preferred
        // size here.
        image.setSize(image.getPreferredSize());

        return Optional.<JComponent>of(image);
    }

    private static JButton createButton(String caption, int minWidth, int minHeight) {
        FlatButton button = new FlatButton();
        button.setFont(UiConstants.KIT_STATUS_BUTTON_FONT);
        button.setText(caption);
        button.setMinimumSize(new Dimension(minWidth, minHeight));

        return button;
    }

    private static JLabel createLabel(String caption, Color color, Font font) {
        JLabel label = new JLabel(caption);
        label.setVerticalTextPosition(SwingConstants.TOP);
        label.setForeground(color);
        label.setFont(font);
        return label;
    }

    /**
     * Any status not listed shows the new-kit caption, and a null status throws
     * NullPointerException at the switch.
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
