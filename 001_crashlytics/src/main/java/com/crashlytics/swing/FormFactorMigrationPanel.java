/*
 * Content panel of a migration prompt: a logo, a centered HTML explanation and an accept button
 * that reports to the DismissListener. The transparency flag, fixed at construction, picks the
 * painting. Transparent mode draws the background image 14 pixels down, with the tip image in the
 * strip above it at _tipXLoc. Otherwise a radial gradient fills the whole panel. setTipXLocation
 * only stores the offset, so it must be called before the panel paints.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.ide.app.FabricRadialGradientBackground;
import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.ide.app.TextResource;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FormFactorMigrationPanel extends JPanel
{
    /**
     * Its width is exposed through getTipWidth so callers can center the tip on an anchor point.
     */
    private static final BufferedImage APP_TIP = Resources.createImage("resources/Backgrounds/background.tip.migrate.png");
    private static final BufferedImage APP_BACKGROUND = Resources.createImage("resources/Backgrounds/background.full.pattern.migrate.png");

    private final FabricRadialGradientBackground _bgPaint = new FabricRadialGradientBackground();
    private static final ImageIcon LOGO_ICON = Resources.createIcon("resources/images/image.ribbon-large.png");
    /**
     * Fixed height used when the panel is not transparent, in place of the image-based height.
     */
    private static final int NON_TRANSPARENT_HEIGHT = 518;

    private final boolean _transparent;
    private final DismissListener _listener;
    private int _tipXLoc;

    public FormFactorMigrationPanel(boolean transparent, DismissListener listener)
    {
        _transparent = transparent;
        _listener = listener;
        setOpaque(false);

        FlatButton flatButton = new FlatButton();
        flatButton.setPreferredSize(new Dimension(146, 44));
        flatButton.setFont(UiUtils.createFont("Roboto-Thin", 16, 0));
        flatButton.setAction(new AbstractAction(TextResource.FormFactorMigrationPanel_acceptButtonText)
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Pressing the button only notifies the listener; hiding or disposing the panel is
                // left to it.
                _listener.onDismiss();
            }
        });

        String text = UiUtils.toHtml(TextResource.FormFactorMigrationPanel_explanationText, "center");
        JLabel label = new JLabel(text);
        label.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
        label.setFont(UiUtils.createFont("Roboto-Thin", 24, 0));
        label.setBorder(BorderFactory.createEmptyBorder(10, 18, 30, 18));

        JPanel contentPanel = LayoutUtil.createTransparentPanel(new BorderLayout());
        contentPanel.add(LayoutUtil.centerHorizontally(new JLabel(LOGO_ICON)), BorderLayout.NORTH);
        contentPanel.add(label, BorderLayout.CENTER);
        contentPanel.add(LayoutUtil.centerHorizontally(flatButton), BorderLayout.SOUTH);
        // The 112-pixel top inset pushes the logo, text and button down inside the panel.
        contentPanel.setBorder(BorderFactory.createEmptyBorder(112, 0, 0, 0));

        setLayout(MigBoxLayout.createYAxisLayout());
        add(contentPanel, MigBoxLayout.FIX_Y);

        // Background height H gives H + 14, which leaves room for the 14-pixel tip strip above the
        // image.
        final int preferredHeight = _transparent ? APP_BACKGROUND.getHeight() + 14 : NON_TRANSPARENT_HEIGHT;
        setPreferredSize(new Dimension(APP_BACKGROUND.getWidth(), preferredHeight));
    }

    public interface DismissListener
    {
        void onDismiss();
    }

    public int getTipWidth()
    {
        return APP_TIP.getWidth();
    }

    public void setTipXLocation(int xLoc)
    {
        // Triggers no repaint; the new offset shows at the next paint.
        _tipXLoc = xLoc;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        // Draws on a copy that is disposed afterwards, so the caller's Graphics is left unchanged.
        final Graphics2D g2d = (Graphics2D) g.create();
        if(_transparent)
        {
            Resources.drawImage(g2d, APP_BACKGROUND, 0, 14);
            Resources.drawImage(g2d, APP_TIP, _tipXLoc, 0);
        }
        else
        {
            _bgPaint.paint(g2d, getWidth(), getHeight());
        }
        g2d.dispose();
    }
}
