/*
 * Base type for issue table rows; each subclass supplies its version, impact level, layout,
 * painting, height and selection behavior. createRows flattens issues grouped by build into one
 * list, and compareTo orders rows by version and then impact level.
 */
package com.crashlytics.swing.issues;

import com.crashlytics.api.Issue;
import com.crashlytics.swing.UiUtils;

import java.awt.Font;
import java.awt.Graphics;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.swing.JPanel;

public abstract class IssueTableItem implements Comparable<IssueTableItem> {

  /**
   * Created when the class is initialized; the first createSystemFont call also builds the UiUtils
   * font tables.
   */
  protected static final Font FONT_ISSUE_SUBTITLE = UiUtils.createSystemFont(10, Font.PLAIN);
  protected static final Font FONT_ISSUE_TITLE = UiUtils.createSystemFont(11, Font.PLAIN);

  /**
   * Builds are visited in the map's sorted order. Each build yields a header with its count of
   * issues matching eventType, then those issues in list order, then an empty element if none
   * matched. A build with 3 issues, 2 matching, gives a header reading 2 issues plus 2 issue rows.
   */
  public static List<IssueTableItem> createRows(SortedMap<Build, List<Issue>> issuesByBuild, Issue.EventType eventType,
                                                IssueTableIssue.IssueTableIssueListener listener) {
    List<IssueTableItem> rows = new LinkedList<IssueTableItem>();
    for (Map.Entry<Build, List<Issue>> itemsByHead : issuesByBuild.entrySet()) {
      Build build = itemsByHead.getKey();
      List<Issue> issuesForBuild = itemsByHead.getValue();

      int count = 0;
      for (Issue item : issuesForBuild) {
        if (eventType.equals(item.getEventType())) {
          count++;
        }
      }

      rows.add(new IssueTableHeader(build.getName(), count));
      for (Issue item : issuesForBuild) {
        if (eventType.equals(item.getEventType())) {
          rows.add(new IssueTableIssue(item, listener));
        }
      }
      if (count == 0) {
        rows.add(new IssueTableEmptyElement(build.getName()));
      }
    }
    return rows;
  }

  public abstract int getVersion();

  public abstract int getImpactLevel();

  public abstract void configureRow(JPanel rowPanel);

  public abstract void paintRow(Graphics g);

  public abstract void onSelected();

  public abstract int getRowHeight();

  @Override
  public int compareTo(IssueTableItem other) {
    // Higher versions sort first, then higher impact levels. Headers and empty elements return
    // Integer.MAX_VALUE, so they precede the issues of the same version.
    int diff = other.getVersion() - getVersion();
    if (diff != 0) {
      return diff;
    }
    return other.getImpactLevel() - getImpactLevel();
  }

}
