/*
 * Checkbox drawn entirely by one shared 20-pixel icon: updateUI, which Swing also runs on
 * look-and-feel changes, reapplies transparency and sets that same icon for normal, rollover and
 * selected states.
 */
package com.crashlytics.swing;

import java.awt.Dimension;

import javax.swing.JCheckBox;

public class FlatCheckBox extends JCheckBox
{
    public static final int CHECKBOX_SIZE = 20;

    public static final ColoredCheckBoxIcon CHECKBOX_ICON =
            ColoredCheckBoxIcon.createTwitterCheckBoxIcon(CHECKBOX_SIZE);

    @Override
    public void updateUI()
    {
        super.updateUI();
        setOpaque(false);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setPreferredSize(new Dimension(CHECKBOX_SIZE, CHECKBOX_SIZE));
        setIcon(CHECKBOX_ICON);
        setRolloverIcon(CHECKBOX_ICON);
        setSelectedIcon(CHECKBOX_ICON);
    }
}
