/*
 * Shows an image delivered through a callback as a label's icon, scaled to a square, with the
 * Swing update queued on the event dispatch thread.
 */
package com.crashlytics.util;

import com.crashlytics.tools.utils.Callback;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class LabelUpdateCallback implements Callback<Image> {
    private JLabel _label;
    private int    _iconSize;

    public LabelUpdateCallback(JLabel label, int iconSize) {
        this._label = label;
        this._iconSize = iconSize;
    }

    @Override
    public void call(final Image icon) {
        // Swing components should be changed on the event dispatch thread, so the update is queued
        // there rather than run on the caller's thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Image scaledIcon = icon;

                if(icon != null) {
                    // Both sides become _iconSize, so the aspect ratio is not kept.
                    scaledIcon = icon.getScaledInstance(
                            _iconSize, _iconSize, Image.SCALE_DEFAULT);
                }

                // A null image clears the label's icon instead of failing.
                _label.setIcon(scaledIcon != null ? new ImageIcon(scaledIcon) : null);
                _label.repaint();
            }
        });

    }
}
