/*
 * The contract each table row fulfils: build its row components, paint the row and report its
 * height.
 */
package com.crashlytics.swing.ota;

import java.awt.Graphics;

import javax.swing.JPanel;

public abstract class DistributionsTableItem {
    public abstract void configureRow(JPanel rowPanel);

    public abstract void paintRow(Graphics g);

    public abstract int getRowHeight();
}
