/*
 * Placeholder row put under a build's header when that build has no issues of the chosen type. It
 * shows a centered no-issue label, paints nothing extra and ignores selection.
 */
package com.crashlytics.swing.issues;

import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.ide.app.TextResource;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class IssueTableEmptyElement extends IssueTableItem {

  private final int _version;

  public IssueTableEmptyElement(String build) {
    // The version is the text inside the last parentheses, so "2.1 (57)" gives 57 and a name with
    // no '(' gives 0. A '(' with no ')' after it makes substring throw, and non-digits make
    // parseInt throw.
    String versionString = build.lastIndexOf('(') > -1 ? build.substring(build.lastIndexOf('(') + 1, build.lastIndexOf(')')) : "0";
    _version = Integer.parseInt(versionString);
  }

  @Override
  public void configureRow(JPanel rowPanel) {
    JLabel header = new JLabel(TextResource.IssuesPage_issueTableNoIssue);
    header.setVerticalAlignment(SwingConstants.CENTER);
    header.setHorizontalAlignment(SwingConstants.CENTER);
    header.setFont(FONT_ISSUE_TITLE);
    header.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    rowPanel.setLayout(new BorderLayout());
    rowPanel.add(header, BorderLayout.CENTER);
  }

  @Override
  public void paintRow(Graphics g) {
  }

  @Override
  public int getRowHeight() {
    return 43;
  }

  @Override
  public int getVersion() {
    return _version;
  }

  /**
   * This ensures that empty element is always rendered at the top.
   */
  public int getImpactLevel() {
    // Equals the header's level, so compareTo returns 0 between the two when their versions match.
    return Integer.MAX_VALUE;
  }

  @Override
  public void onSelected() {
  }

}
