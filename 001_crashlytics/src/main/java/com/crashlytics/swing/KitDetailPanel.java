/*
 * Builds the detail view for one kit as a vertical stack: a header with the kit icon and name, a
 * divider line, a row with the name and version plus a status button, and a feature list that
 * takes the remaining height. The feature list starts empty and is filled later through
 * setKitFeatures. The panel handles no user actions itself: clicks on the status button and on a
 * feature's button are passed to the KitDetailPanelUiListener given to the constructor. The status
 * button's color and text both come from the kit's KitStatus.
 */
package com.crashlytics.swing;

import com.crashlytics.api.KitFeaturesDetail;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.ide.app.KitStatus;
import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.ide.app.TextResource;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class KitDetailPanel extends JPanel {

    /**
     * Receives both install requests and feature requests; the listeners made below read it when
     * an event fires.
     */
    private final KitDetailPanelUiListener _uiListener;
    private KitFeatureListPanel _kitFeatureListPanel;

    public KitDetailPanel(Kit kit, KitStatus kitStatus, KitDetailPanelUiListener uiListener) {
        _uiListener = uiListener;
        // Starts with an empty feature array, so only the header row and the trailing spacer are
        // shown until setKitFeatures is called.
        _kitFeatureListPanel = new KitFeatureListPanel(new KitFeaturesDetail.Feature[0], makeFeatureListPanelUiListener());
        setOpaque(false);
        setLayout(MigBoxLayout.createYAxisLayout());
        add(makeKitHeader(kit.getPrettyName(), kit.getImagePath()), MigBoxLayout.FIX_Y);
        add(LayoutUtil.createExpandingSquare(UiConstants.APP_TABLE_GRID_COLOR), MigBoxLayout.FIX_Y);
        add(makeKitDetailPanel(kit, kitStatus, makeInstallButtonListener()), MigBoxLayout.FIX_Y);
        // FLEXIBLE, unlike the FIX_Y rows above, so the feature list is the part that grows with
        // the panel's height.
        add(_kitFeatureListPanel, MigBoxLayout.FLEXIBLE);
    }

    /**
     * Replaces all feature rows; the header and status rows above are left unchanged.
     */
    public void setKitFeatures(KitFeaturesDetail.Feature[] kitFeatures) {
        _kitFeatureListPanel.setKitFeatures(kitFeatures);
    }

    private static JPanel makeKitDetailPanel(Kit kit, KitStatus kitStatus, ActionListener installButtonListener) {
        JPanel kitDetailPanel = LayoutUtil.createTransparentPanel(new BorderLayout());
        kitDetailPanel.setBorder(BorderFactory.createEmptyBorder(10, 18, 10, 18));
        kitDetailPanel.add(makeKitStatusLabel(kit), BorderLayout.CENTER);
        // The button is wired to the install listener for every status, so a click always reaches
        // onKitInstallRequested, whatever the text says.
        kitDetailPanel.add(createKitStatusButton(kitStatus, installButtonListener), BorderLayout.EAST);
        return kitDetailPanel;
    }

    private ActionListener makeInstallButtonListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                _uiListener.onKitInstallRequested();
            }
        };
    }

    private KitFeatureListPanel.KitFeaturesListPanelUiListener makeFeatureListPanelUiListener() {
        return new KitFeatureListPanel.KitFeaturesListPanelUiListener() {
            @Override
            public void onShowFeatureRequested(final KitFeaturesDetail.Feature feature) {
                _uiListener.onShowFeatureRequested(feature);
            }
        };
    }

    private static JLabel makeLabel(String text, Font font, Color color) {
        JLabel label = new JLabel(text);
        label.setForeground(color);
        label.setFont(font);
        return label;
    }

    /**
     * The version is optional; when it is absent an empty string is used, so the text becomes the
     * name followed by a space.
     */
    private static JLabel makeKitStatusLabel(Kit kit) {
        return makeLabel(kit.getPrettyName() + " " + kit.getVersion().or(""), UiConstants.FONT_APP_NAME,
                UiConstants.COLOR_TEXT_PRIMARY);
    }

    /**
     * The icon and name sit between two flexible spacers in the WEST slot of a BorderLayout, which
     * keeps the pair at its preferred width on the left.
     */
    private static JPanel makeKitHeader(String kitName, Optional<String> kitIconPath) {

        JPanel kitNamePanel = LayoutUtil.createTransparentPanel(new BorderLayout());
        kitNamePanel.setBorder(BorderFactory.createEmptyBorder(10, 18, 0, 18));

        JPanel kitIconNamePanel = LayoutUtil.createTransparentPanel();
        kitIconNamePanel.setLayout(MigBoxLayout.createXAxisLayout());

        JLabel kitLabel = new JLabel(kitName);
        kitLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
        kitLabel.setFont(UiUtils.createFont("Arial", 20, Font.PLAIN));

        kitIconNamePanel.add(LayoutUtil.createHorizontalSpacer(), MigBoxLayout.FLEXIBLE);
        kitIconNamePanel.add(createImage(kitIconPath), MigBoxLayout.FIX_X);
        kitIconNamePanel.add(Box.createHorizontalStrut(10), MigBoxLayout.FIX_X);
        kitIconNamePanel.add(kitLabel, MigBoxLayout.FIX_X);
        kitIconNamePanel.add(LayoutUtil.createHorizontalSpacer(), MigBoxLayout.FLEXIBLE);
        kitNamePanel.add(kitIconNamePanel, BorderLayout.WEST);
        return kitNamePanel;
    }

    /**
     * Only the height is fixed, at 29 pixels; the width stays at the preferred width for the
     * status text.
     */
    private static JButton createKitStatusButton(KitStatus kitDeployStatus, ActionListener installButtonListener) {
        FlatButton statusButton = new FlatButton();
        statusButton.setColorScheme(getColorScheme(kitDeployStatus));
        statusButton.setFont(UiConstants.KIT_STATUS_BUTTON_FONT);
        statusButton.setText(getStatusText(kitDeployStatus));
        statusButton.addActionListener(installButtonListener);
        statusButton.setPreferredSize(new Dimension(statusButton.getPreferredSize().width, 29));
        return statusButton;
    }

    /**
     * Retrieves the colorScheme based on the kit deploy status.
     *
     * @param kitDeployStatus The kit deploy status.
     * @return The colorScheme for this kit deploy status.
     */
    private static ColorSchemes.ColorScheme getColorScheme(KitStatus kitDeployStatus) {
        // The three statuses that still need action (upgrade, update, pending) get the orange
        // scheme; INSTALLED, DETECTING and any other value use the default scheme.
        switch (kitDeployStatus) {
            case REQUIRES_UPGRADE:
            case UPDATE:
            case PENDING:
                return ColorSchemes.BUTTON_COLOR_SCHEME_ORANGE_ON_DARK;

            default:
                return ColorSchemes.DEFAULT_BUTTON_COLOR_SCHEME;
        }
    }

    private static String getStatusText(final KitStatus kitStatus) {
        // Five statuses have their own text. Any other value, such as a kit that is not yet
        // installed, falls through to the "new" text after the switch.
        switch (kitStatus) {
            case REQUIRES_UPGRADE:
                return TextResource.KitSelectionRowButton_upgradeStatus;
            case UPDATE:
                return TextResource.KitSelectionRowButton_updateStatus;
            case PENDING:
                return TextResource.KitSelectionRowButton_pendingStatus;
            case INSTALLED:
                return TextResource.KitSelectionRowButton_installedStatus;
            case DETECTING:
                return TextResource.KitSelectionRowButton_detectingStatus;
        }
        return TextResource.KitSelectionRowButton_newStatus;
    }


    /**
     * Retrieves the Icon at iconPath to displayed for a kit.
     *
     * @param kitImagePath The path of the kit icon. May be absent.
     * @return The kit icon.
     */
    private static JComponent createImage(Optional<String> kitImagePath) {
        // When no path is present the label stays empty but is still added to the header.
        JLabel imageLabel = new JLabel();
        if (kitImagePath.isPresent()) {
            ImageIcon imageIcon = Resources.createIcon(kitImagePath.get());
            imageLabel.setIcon(imageIcon);
            // The same icon is used when disabled, so the image does not change if the label is
            // disabled.
            imageLabel.setDisabledIcon(imageIcon);
        }
        return imageLabel;
    }

    /**
     * Callback for the two actions this panel offers: installing the kit and opening one of its
     * features.
     */
    public interface KitDetailPanelUiListener {
        void onKitInstallRequested();

        void onShowFeatureRequested(KitFeaturesDetail.Feature feature);
    }

}
