/*
 * Connects one issue table, for a single event type, to the issues controller. Showing the pane
 * puts the table in a waiting state and registers the pane with the controller. The controller
 * later pushes issues grouped by build through issuesUpdated, which rebuilds the rows with this
 * pane as their listener. Selecting a row calls the row's onSelected, and a selected issue is
 * passed back to the controller.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.App;
import com.crashlytics.api.Issue;
import com.crashlytics.swing.FadingCardPanel;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.issues.Build;
import com.crashlytics.swing.issues.IssueSelectionTable;
import com.crashlytics.swing.issues.IssueTableIssue;
import com.crashlytics.swing.issues.IssueTableItem;
import com.crashlytics.tools.ide.controller.issues.IssuesController;

import java.util.List;
import java.util.SortedMap;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class IssuesPane implements AppPane, IssuesController.IssueListener, IssueTableIssue.IssueTableIssueListener {
  private final IssueSelectionTable _issueTable;
  private final Issue.EventType _type;
  private final IssuesController _issuesController;

  public IssuesPane(final Issue.EventType type, final IssuesController controller) {
    _type = type;
    _issuesController = controller;
    _issueTable = new IssueSelectionTable(new IssueSelectionTable.IssueSelectionTableListener() {
      @Override
      public void onForceCrashDecorationClicked() {
        _issuesController.forceCrashSelected();
      }
    });
    _issueTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent event) {
        // Skips intermediate events while the selection is still changing, so onSelected runs once
        // per settled selection; a cleared selection yields null and is ignored.
        if (!event.getValueIsAdjusting()) {
          IssueTableItem item = (IssueTableItem) _issueTable.getSelected();
          if (item != null) {
            item.onSelected();
          }
        }
      }
    });
  }

  @Override
  public void dispose() {
  }

  @Override
  public void paneShown(final App app) {
    _issueTable.setAwaitingData();
    _issuesController.onIssuePaneShown(this, _type, app);
  }

  @Override
  public void paneHidden() {
    _issuesController.onIssuePaneHidden(this, _type);
  }

  public void addTo(final FadingCardPanel issueCardContainer) {
    // The table's scroll pane is registered in the card container under the event type's name.
    issueCardContainer.add(_issueTable.addToScrollPane(), _type.name);
  }

  @Override
  public void issuesUpdated(SortedMap<Build, List<Issue>> issues) {
    _issueTable.setObjects(IssueTableIssue.createRows(issues, _type, this));
  }

  @Override
  public void issueSelected(final Issue issue) {
    _issuesController.issueSelected(issue);
    // Clears the table selection after 500 ms, so the same row can be selected again later and
    // fire a new selection event.
    UiUtils.delayAsyncExec(500L, new Runnable() {
      @Override
      public void run() {
        _issueTable.clearSelection();
      }
    });
  }
}
