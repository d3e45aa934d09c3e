/*
 * Row for a single issue: a fixed-width id column, an impact icon, and a title over a subtitle.
 * Version and impact level come from the wrapped Issue and drive the ordering in
 * IssueTableItem.compareTo. Selecting the row hands the issue to the listener. Layout is built
 * fresh into the panel passed to configureRow, while paintRow only adds the divider line.
 */
package com.crashlytics.swing.issues;

import com.crashlytics.api.Issue;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.MigBoxLayout;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class IssueTableIssue extends IssueTableItem {

  public interface IssueTableIssueListener {
    void issueSelected(Issue issue);
  }

  /**
   * Used both as the id panel's preferred width and as the x position of the divider in paintRow,
   * so the line sits on the id column's right edge. Change both together by changing only this
   * value.
   */
  private static final int ID_AREA_WIDTH = 52;

  /**
   * One icon per impact level 0 to 5, loaded once when the class is initialized and shared by all
   * rows.
   */
  private static final ImageIcon IMG_ISSUE_IMPACT_0 = Resources.createIcon("resources/images/image.issue-impact-0.png");
  private static final ImageIcon IMG_ISSUE_IMPACT_1 = Resources.createIcon("resources/images/image.issue-impact-1.png");
  private static final ImageIcon IMG_ISSUE_IMPACT_2 = Resources.createIcon("resources/images/image.issue-impact-2.png");
  private static final ImageIcon IMG_ISSUE_IMPACT_3 = Resources.createIcon("resources/images/image.issue-impact-3.png");
  private static final ImageIcon IMG_ISSUE_IMPACT_4 = Resources.createIcon("resources/images/image.issue-impact-4.png");
  private static final ImageIcon IMG_ISSUE_IMPACT_5 = Resources.createIcon("resources/images/image.issue-impact-5.png");

  private final Issue _issue;
  private final IssueTableIssueListener _listener;

  /**
   * The listener is used only in onSelected, which calls it with this row's issue.
   */
  public IssueTableIssue(Issue issue, IssueTableIssueListener listener) {
    _issue = issue;
    _listener = listener;
  }

  @Override
  public void configureRow(JPanel rowPanel) {
    JLabel issueId = new JLabel("#" + _issue.getDisplayId(), SwingConstants.CENTER);
    issueId.setFont(FONT_ISSUE_TITLE);
    issueId.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    JPanel issueIdPanel = LayoutUtil.createTransparentPanel(new BorderLayout());
    issueIdPanel.add(issueId, BorderLayout.CENTER);
    // The width is fixed at ID_AREA_WIDTH so every row's id column lines up. The height follows
    // the label's preferred height.
    issueIdPanel.setPreferredSize(new Dimension(ID_AREA_WIDTH, issueId.getPreferredSize().height));

    // For a level outside 0 to 5, getImpactLevelImage returns null and the label shows no icon.
    JLabel impact = new JLabel(getImpactLevelImage(), SwingConstants.CENTER);

    JLabel issueTitle = new JLabel(_issue.getTitle());
    issueTitle.setFont(FONT_ISSUE_TITLE);
    issueTitle.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    JLabel issueSubtitle = new JLabel(_issue.getShortSubtitle());
    issueSubtitle.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
    issueSubtitle.setFont(FONT_ISSUE_SUBTITLE);
    JPanel issueTitlePanel = LayoutUtil.createTransparentPanel();
    issueTitlePanel.setLayout(MigBoxLayout.createYAxisLayout());
    // The title, a 4 pixel strut and the subtitle sit between two spacers, one above and one below
    // the text.
    issueTitlePanel.add(LayoutUtil.createVerticalSpacer(), MigBoxLayout.FLEXIBLE);
    issueTitlePanel.add(issueTitle, MigBoxLayout.FIX_Y);
    issueTitlePanel.add(Box.createVerticalStrut(4), MigBoxLayout.FIX_Y);
    issueTitlePanel.add(issueSubtitle, MigBoxLayout.FIX_Y);
    issueTitlePanel.add(LayoutUtil.createVerticalSpacer(), MigBoxLayout.FLEXIBLE);

    JPanel leftPanel = LayoutUtil.createTransparentPanel();
    leftPanel.setLayout(MigBoxLayout.createXAxisLayout());
    // Left to right: the id panel, a 10 pixel gap, the impact icon, and another 10 pixel gap
    // before the title area.
    leftPanel.add(issueIdPanel, MigBoxLayout.FIX_X);
    leftPanel.add(Box.createHorizontalStrut(10), MigBoxLayout.FIX_X);
    leftPanel.add(impact, MigBoxLayout.FIX_X);
    leftPanel.add(Box.createHorizontalStrut(10), MigBoxLayout.FIX_X);

    // BorderLayout gives the WEST group its preferred width and the CENTER title panel all
    // remaining width.
    rowPanel.setLayout(new BorderLayout());
    rowPanel.add(leftPanel, BorderLayout.WEST);
    rowPanel.add(issueTitlePanel, BorderLayout.CENTER);
  }

  @Override
  public int getVersion() {
    return _issue.getVersion();
  }

  @Override
  public int getImpactLevel() {
    return _issue.getImpactLevel();
  }

  @Override
  public void paintRow(Graphics g) {
    g.setColor(UiConstants.APP_TABLE_GRID_COLOR);
    // Draws a vertical line at x = 52 from the top to the row height of 43, dividing the id column
    // from the rest.
    g.drawLine(ID_AREA_WIDTH, 0, ID_AREA_WIDTH, getRowHeight());
  }

  @Override
  public int getRowHeight() {
    return 43;
  }

  public ImageIcon getImpactLevelImage() {
    // Maps levels 0 to 5 to their icons and returns null for any other level.
    switch (getImpactLevel()) {
      case 0:
        return IMG_ISSUE_IMPACT_0;
      case 1:
        return IMG_ISSUE_IMPACT_1;
      case 2:
        return IMG_ISSUE_IMPACT_2;
      case 3:
        return IMG_ISSUE_IMPACT_3;
      case 4:
        return IMG_ISSUE_IMPACT_4;
      case 5:
        return IMG_ISSUE_IMPACT_5;
      default:
        return null;
    }
  }

  @Override
  public void onSelected() {
    // Forwards the wrapped issue; the row itself keeps no selection state.
    _listener.issueSelected(_issue);
  }

}
