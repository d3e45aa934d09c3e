/*
 * Table of issue rows that hands each row's layout, painting and height to the IssueTableItem
 * itself. When it holds no data, it paints a centered image and forwards presses inside that image
 * to the listener. Painting and hit-testing share one bounds method, so the clickable area always
 * matches the drawn image.
 */
package com.crashlytics.swing.issues;

import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.ide.app.AppTable;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class IssueSelectionTable extends AppTable<IssueTableItem> {

  public interface IssueSelectionTableListener {
    void onForceCrashDecorationClicked();
  }

  public static final BufferedImage CONTROL_FORCE_CRASH = Resources.createImage("resources/controls/control.link.force-crash.inactive.png");

  public IssueSelectionTable(final IssueSelectionTableListener listener) {
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // Presses are ignored while rows exist, since the image is only painted when the table is
        // empty.
        if (isDataEmpty()) {
          if (getForceCrashDecorationBounds().contains(e.getPoint())) {
            listener.onForceCrashDecorationClicked();
          }
        }
      }
    });
  }

  @Override
  protected Class<IssueTableItem> getTableClass() {
    return IssueTableItem.class;
  }

  @Override
  protected void configureRow(JPanel rowPanel, IssueTableItem object) {
    object.configureRow(rowPanel);
  }

  @Override
  protected void paintRow(Graphics g, IssueTableItem object) {
    object.paintRow(g);
  }

  @Override
  protected int getRowHeight(IssueTableItem item) {
    return item.getRowHeight();
  }

  @Override
  protected void paintEmptyDataBackground(Graphics g) {
    Rectangle r = getForceCrashDecorationBounds();
    g.drawImage(CONTROL_FORCE_CRASH, r.x, r.y, null);
  }

  /**
   * Recomputed from the current size on every call, so it stays centered after a resize. A 400x300
   * table with a 100x40 image gives (150, 130).
   */
  private Rectangle getForceCrashDecorationBounds() {
    Point p = UiUtils.pointForCenteringWithin(getWidth(), getHeight(), CONTROL_FORCE_CRASH.getWidth(), CONTROL_FORCE_CRASH.getHeight());
    return new Rectangle(p.x, p.y, CONTROL_FORCE_CRASH.getWidth(), CONTROL_FORCE_CRASH.getHeight());
  }

}
