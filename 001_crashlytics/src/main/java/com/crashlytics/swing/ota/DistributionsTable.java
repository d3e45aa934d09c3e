/*
 * Adapts the generic table to DistributionsTableItem by handing each row's setup, painting and
 * height to the item itself, so header rows and release rows of different heights share one table.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.tools.ide.app.AppTable;

import java.awt.Graphics;

import javax.swing.JPanel;

public class DistributionsTable extends AppTable<DistributionsTableItem> {
    @Override
    protected Class<DistributionsTableItem> getTableClass() {
        return DistributionsTableItem.class;
    }

    @Override
    protected void configureRow(JPanel rowPanel, DistributionsTableItem item) {
        item.configureRow(rowPanel);
    }

    @Override
    protected void paintRow(Graphics g, DistributionsTableItem item) {
        item.paintRow(g);
    }

    @Override
    protected int getRowHeight(DistributionsTableItem item) {
        return item.getRowHeight();
    }
}
