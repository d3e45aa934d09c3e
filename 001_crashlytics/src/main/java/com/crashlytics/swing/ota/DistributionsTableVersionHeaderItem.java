/*
 * A 20-pixel section header row that shows a version string centred over a background image.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DistributionsTableVersionHeaderItem extends DistributionsTableItem {
    /**
     * The image is loaded once and shared by every header row.
     */
    private static final BufferedImage IMG_ROW_HEADER_BG = Resources.createImage("resources/Backgrounds/background.issue-section.png");
    private static final Font FONT_ISSUE_TITLE = UiUtils.createSystemFont(11, Font.PLAIN);
    private static final int ROW_HEIGHT = 20;

    private final String _displayVersion;

    public DistributionsTableVersionHeaderItem(String displayVersion) {
        _displayVersion = displayVersion;
    }

    @Override
    public void configureRow(JPanel rowPanel) {
        // Centring the text both horizontally and vertically draws it on top of the icon rather
        // than beside it.
        final JLabel header = new JLabel(new ImageIcon(IMG_ROW_HEADER_BG), SwingConstants.CENTER);
        header.setVerticalTextPosition(SwingConstants.CENTER);
        header.setHorizontalTextPosition(SwingConstants.CENTER);
        header.setFont(FONT_ISSUE_TITLE);
        header.setForeground(UiUtils.COLOR_TEXT_PRIMARY);
        header.setText(_displayVersion);
        // The label takes its preferred size, so its extent comes from the image and text, not
        // from the row's width.
        header.setSize(header.getPreferredSize());
        header.setLocation(0, 0);
        rowPanel.add(header);
    }

    @Override
    public void paintRow(Graphics g) {
        /* no-op */
    }

    @Override
    public int getRowHeight() {
        return ROW_HEIGHT;
    }
}
