/*
 * A base for tester rows that fills the row with a dark colour and then draws a background image
 * chosen by whether the row is expanded. Subclasses supply the component that expands.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.swing.ExpandableComponent;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

public abstract class ExpandablePeopleComponent extends ExpandableComponent {
    private static final BufferedImage EXPANDED_BG = Resources.createImage("resources/Backgrounds/background.testers.expanded.png");
    private static final BufferedImage COLLAPSED_BG = Resources.createImage("resources/Backgrounds/background.testers.collapsed.png");
    private static final Color BG_COLOR = new Color(0x232426);

    public ExpandablePeopleComponent() {
        setOpaque(true);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // The fill covers whatever super painted; it shows through wherever the image does not
        // reach.
        g.setColor(BG_COLOR);
        g.fillRect(0, 0, getWidth(), getHeight());

        final BufferedImage bgImage = isExpanded() ? EXPANDED_BG : COLLAPSED_BG;
        // The image is drawn at the top-left at its natural size.
        g.drawImage(bgImage, 0, 0, null);
    }
}
