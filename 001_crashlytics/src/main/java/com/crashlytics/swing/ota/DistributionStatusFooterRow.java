package com.crashlytics.swing.ota;

import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.LinkLabel;
import com.crashlytics.swing.MigBoxLayout;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.borders.RowBorder;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.CompoundBorder;

/**
 * A footer row shown when there's too many people for a particular summary that directs the user
 * to the summary page for the rest of the people.
 */
public class DistributionStatusFooterRow extends JComponent {

  public DistributionStatusFooterRow(String plainMessage, String linkMessage, String url) {
    // RowBorder is outermost, with 8 px of padding on every side inside it.
    setBorder(
      new CompoundBorder(new RowBorder(), BorderFactory.createEmptyBorder(8, 8, 8, 8)));
    setBackground(UiConstants.COLOR_TABLE_HEADER_BACKGROUND);
    JLabel footerLabel = new JLabel(plainMessage);
    footerLabel.setForeground(Color.WHITE);
    footerLabel.setFont(UiConstants.DISTRIBUTION_LABEL_FONT);
    LinkLabel webLink = new LinkLabel(linkMessage, url);
    webLink.setFont(UiConstants.DISTRIBUTION_LABEL_FONT);
    webLink.setActiveColor(UiConstants.LINK_LABEL_BLUE_ACTIVE);
    webLink.setHoverColor(UiConstants.LINK_LABEL_BLUE_HOVER);
    webLink.setNormalColor(UiConstants.LINK_LABEL_BLUE_NORMAL);
    setLayout(MigBoxLayout.createXAxisLayout());

    // centering the labels between flexible spacers
    add(LayoutUtil.createHorizontalSpacer(), MigBoxLayout.FLEXIBLE);
    add(footerLabel, MigBoxLayout.FIX_X);
    add(Box.createHorizontalStrut(4), MigBoxLayout.FIX_X);
    add(webLink, MigBoxLayout.FIX_X);
    add(LayoutUtil.createHorizontalSpacer(), MigBoxLayout.FLEXIBLE);
  }
}
