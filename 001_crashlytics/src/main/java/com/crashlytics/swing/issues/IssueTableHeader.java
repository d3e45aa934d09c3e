/*
 * Header row for one build. It shows the short build name and its issue count on the table-header
 * background in a 36 pixel row, paints nothing extra and ignores selection.
 */
package com.crashlytics.swing.issues;

import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class IssueTableHeader extends IssueTableItem {

  private static final int HEADER_ROW_HEIGHT = 36;

  private final int _version;
  private final String _displayVersion;
  private final int _issueCount;

  public IssueTableHeader(String build, int issueCount) {
    _issueCount = issueCount;
    // Keeps the text before the first space, so "2.1 (57)" shows as "2.1". A name with no space is
    // kept whole.
    _displayVersion = build.indexOf(' ') > -1 ? build.substring(0, build.indexOf(' ')) : build;
    // Same parsing as the empty element: "2.1 (57)" gives 57, no '(' gives 0, and non-digits make
    // parseInt throw NumberFormatException.
    String versionString = build.lastIndexOf('(') > -1 ? build.substring(build.lastIndexOf('(') + 1, build.lastIndexOf(')')) : "0";
    _version = Integer.parseInt(versionString);
  }

  @Override
  public void configureRow(JPanel rowPanel) {
    // For example, "2.1 (57)" with one issue reads "2.1 (1 issue)", and with zero reads "2.1 (0
    // issues)".
    String text = _displayVersion + " (" + _issueCount + " " + UiUtils.pluralize(_issueCount, "issue", "issues") + ")";
    JLabel header = new JLabel(text);
    header.setVerticalAlignment(SwingConstants.CENTER);
    header.setHorizontalAlignment(SwingConstants.CENTER);
    header.setFont(FONT_ISSUE_TITLE);
    header.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    // A JLabel paints its background only when opaque, so without this the header color would not
    // show.
    header.setOpaque(true);
    header.setBackground(UiConstants.COLOR_TABLE_HEADER_BACKGROUND);
    rowPanel.setLayout(new BorderLayout());
    rowPanel.add(header, BorderLayout.CENTER);
  }

  @Override
  public void paintRow(Graphics g) {
  }

  @Override
  public int getRowHeight() {
    return HEADER_ROW_HEIGHT;
  }

  @Override
  public int getVersion() {
    return _version;
  }

  /**
   * This ensures that the header always comes first in the list before issue rows that will have lower impact level.
   */
  public int getImpactLevel() {
    return Integer.MAX_VALUE;
  }

  @Override
  public void onSelected() {
  }

}
