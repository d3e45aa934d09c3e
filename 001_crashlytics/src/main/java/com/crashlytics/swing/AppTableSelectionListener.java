/*
 * Turns mouse clicks on an app table into onAppSelected calls for subclasses. A press on a row
 * holding an AppElement selects that row. The app is reported only on release, and only when the
 * release is below the header, over a row, and over that same selected row. Dragging off the row
 * or releasing over a non-app row therefore does nothing.
 */
package com.crashlytics.swing;

import com.crashlytics.api.App;
import com.crashlytics.tools.ide.app.AppOrgTable;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JViewport;

public abstract class AppTableSelectionListener extends MouseAdapter implements AppSelectionListener {
  private JTable _table;
  private JComponent _header;
  private JViewport _view;
  
  public AppTableSelectionListener(JTable table, JComponent header, JViewport view) {
    _table = table;
    _header = header;
    _view = view;
  }

  @Override
  public void mousePressed(MouseEvent e) {
    // -1 means the press is outside every row.
    int rowAtPoint = _table.rowAtPoint(e.getPoint());
    if (rowAtPoint == -1) {
      return;
    }
    Object o = _table.getValueAt(rowAtPoint, 0);
    if (o instanceof AppOrgTable.AppElement) {
      _table.getSelectionModel().setSelectionInterval(rowAtPoint, rowAtPoint);
    }
  }
  
  @Override
  public void mouseReleased(MouseEvent e) {
    // The header height plus the viewport's scroll offset gives the first y below the header, so
    // releases on the header area are ignored.
    if (e.getPoint().y > _header.getHeight() + _view.getViewPosition().y) {
      int rowAtPoint = _table.rowAtPoint(e.getPoint());
      if (rowAtPoint != -1 && rowAtPoint == _table.getSelectedRow()) {
        Object o = _table.getValueAt(rowAtPoint, 0);
        if (o instanceof AppOrgTable.AppElement) {
          App app = ((AppOrgTable.AppElement) o).getApp();
          onAppSelected(app);
        }
      }
    }
  }
  
  @Override
  public abstract void onAppSelected(App app);
  
}
