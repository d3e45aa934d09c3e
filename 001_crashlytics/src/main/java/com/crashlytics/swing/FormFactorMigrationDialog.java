package com.crashlytics.swing;

import com.sun.awt.AWTUtilities;

import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * Undecorated dialog whose panel shows a tip pointing at an anchor point; accepting in the panel
 * notifies the listener.
 */
public class FormFactorMigrationDialog extends JDialog implements FormFactorMigrationPanel.DismissListener
{

    public interface MigrationAcceptanceListener
    {
        void onMigrationAccepted();
    }

    private final MigrationAcceptanceListener _listener;
    /**
     * Decided once; the window opacity and the panel painting both use this value.
     */
    private final boolean _transparent = UiUtils.osSupportsTransparency();
    private final FormFactorMigrationPanel _panel;

    public FormFactorMigrationDialog(Window owner, MigrationAcceptanceListener listener)
    {
        super(owner);
        _listener = listener;
        _panel = new FormFactorMigrationPanel(_transparent, this);

        setUndecorated(true);
        // The window is non-opaque only when transparency is supported, so the panel's image and
        // tip show without a window fill around them.
        AWTUtilities.setWindowOpaque(this, !_transparent);
        getRootPane().putClientProperty("apple.awt.draggableWindowBackground", Boolean.FALSE);
        getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);
        setLayout(new BorderLayout());
        add(_panel, BorderLayout.CENTER);

        pack();
    }


    @Override
    public void onDismiss()
    {
        _listener.onMigrationAccepted();
    }

    /**
     * A utility method used for locating the initial dialog position based on the location on screen
     * from which the user is launching it.
     */
    public void setShellAnchorLocation(Point anchor)
    {
        // Puts the window below the anchor and moves the tip so it keeps pointing at anchor.x.
        final int tipWidth   = _panel.getTipWidth();
        final int windowWidth = _panel.getPreferredSize().width;
        // Shifts applied when the anchor is too close to an edge; the right one is half the tip
        // width plus one.
        final int maxOffsetLeft = 21;
        final int maxOffsetRight = tipWidth/2 + 1;

        final int minX;
        final int maxX;

        /* There is some out-of-bounds checking to make sure that the shell attachment point isn't too
         * close to the window edges (otherwise we don't paint it properly). This applies when the shell
         * is located off the left or right edges of the screen. */

        // find the screen limits for this window's graphics configuration
        GraphicsConfiguration gfxConfig = getGraphicsConfiguration();
        if(gfxConfig != null)
        {
            // The bounds of this window's screen give the allowed x range, e.g. a second screen at
            // x 1920 with width 1280 gives 1920 to 3200.
            Rectangle bounds = gfxConfig.getBounds();
            minX = bounds.x;
            maxX = minX + bounds.width;
        }
        else
        {
            // default to main screen since that's the best guess configuration in this unexpected case
            minX = 0;
            maxX = Toolkit.getDefaultToolkit().getScreenSize().width;
        }

        // set x to the default, the shell centered below the btn arg
        int x = anchor.x - windowWidth/2;

        // handle the edge cases first
        if(anchor.x >= 0 && x <= 0)
        {
            // when the shell attachment point is inside the leftmost x-most position, just offset the initial position
            if(anchor.x < maxOffsetLeft)
            {
                x += maxOffsetLeft;
            }
            else
            {
                // the window is offscreen, move it fully on screen
                x = 1;
            }
        }
        else if(anchor.x < 0 && x < minX)
        {
            // the shell attachment point is close to the left edge of the screen, so just offset the initial position
            if(anchor.x < minX + maxOffsetLeft)
            {
                x += maxOffsetLeft;
            }
            else
            {
                // move it fully on screen
                x = minX + 1;
            }
        }
        else if(x + windowWidth > maxX)
        {
            // the window would extend past the right edge of the screen, so align it with that edge
            x = maxX - windowWidth - 1;

            // offset if the shell attach point is too close to the right edge of the window
            if(x + windowWidth - anchor.x < maxOffsetRight)
            {
                // Moves the window right when the anchor lies within half a tip width of its right
                // edge, so the tip still fits inside the panel.
                x += maxOffsetRight;
            }
        }
        else if(anchor.x <= 0 && x + windowWidth > 0)
        {
            // keep the window left of the x = 0 boundary
            x = -windowWidth - 1;

            // if the shell attachment point is too close to the right edge of the window, offset it
            if(x + windowWidth - anchor.x < maxOffsetRight)
            {
                x += maxOffsetRight;
            }
        }

        // Tip x is relative to the window, placing the tip's center on the anchor; e.g. anchor
        // 500, window x 300 and tip width 40 give 180.
        _panel.setTipXLocation(anchor.x - x - tipWidth/2);
        // The window's top edge goes at the anchor's y.
        setLocation(new Point(x, anchor.y));
    }
}
