/*
 * Swing button UI delegate that paints a flat rounded button. Its background, text and border
 * colors are picked per button state from a color scheme. installUI saves the button's opacity,
 * border, content-fill and font, replaces them, and adds listeners that track hover; uninstallUI
 * removes those listeners and restores the saved values. Because the saved values live in instance
 * fields, each button needs its own instance. paint draws background, text and border, in that
 * order, on an antialiased copy of the Graphics.
 */
package com.crashlytics.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

public class FlatButtonUi extends BasicButtonUI
{
    /**
     * Supplies the state color maps for text, background and border; it is fixed at construction.
     */
    private final ColorSchemes.ColorScheme _colorScheme;

    @SuppressWarnings("UnusedDeclaration")
    public static ComponentUI createUI(JComponent c)
    {
        return new FlatButtonUi();
    }


    /**
     * Forced onto the button by installUI; the button font replaced there is kept in _oldFont.
     */
    private Font _textFont;
    /**
     * Subtracted from the button width and height so the rounded shape stops short of the right
     * and bottom edges.
     */
    private int _horizontalOffset;
    private int _verticalOffset;

    /**
     * Captured by installUI and written back by uninstallUI.
     */
    private boolean _oldOpaque;
    private boolean _oldBorderPainted;
    private boolean _oldContentAreaFilled;
    private Font _oldFont;

    /**
     * Kept in fields so uninstallUI removes the very instances that installUI added.
     */
    private MouseListener _rolloverListener;
    private AncestorListener _removalListener;

    /**
     * Used as both arc width and arc height of the rounded rectangle.
     */
    private static final int CORNER_RADIUS = 5;

    private static final int SHADOW_OFFSET = 1;

    /**
     * Creates a FlatButtonUi with the default horizontal/vertical border pixel offset (1)
     */
    public FlatButtonUi(ColorSchemes.ColorScheme colorScheme)
    {
        this(SHADOW_OFFSET, SHADOW_OFFSET, colorScheme);
    }

    /**
     * Creates a FlatButtonUi with the default horizontal/vertical border pixel offset (1)
     */
    public FlatButtonUi()
    {
        this(SHADOW_OFFSET, SHADOW_OFFSET);
    }

    /**
     * Creates a FlatButtonUi with the given horizontal and vertical border pixel offsets
     *
     * @param horizontalOffset the pixel width shadow offset
     * @param verticalOffset the pixel height shadow offset
     */
    public FlatButtonUi(int horizontalOffset, int verticalOffset)
    {
        this(horizontalOffset, verticalOffset, ColorSchemes.DEFAULT_BUTTON_COLOR_SCHEME);
    }

    /**
     * Creates a FlatButtonUi
     *
     * @param horizontalOffset the pixel width shadow offset
     * @param verticalOffset the pixel height shadow offset
     * @param colorScheme the color scheme to use
     */
    public FlatButtonUi(int horizontalOffset, int verticalOffset, ColorSchemes.ColorScheme colorScheme)
    {
        super();
        _textFont = UiConstants.TEXT_FONT;
        _horizontalOffset = horizontalOffset;
        _verticalOffset = verticalOffset;
        _colorScheme = colorScheme;
    }

    @Override
    public void installUI(JComponent c)
    {
        // Base defaults are installed first, so the overrides below win, and the saved values are
        // the look-and-feel defaults.
        super.installUI(c);
        final AbstractButton button = (AbstractButton) c;
        _oldOpaque = button.isOpaque();
        _oldBorderPainted = button.isBorderPainted();
        _oldContentAreaFilled = button.isContentAreaFilled();
        _oldFont = button.getFont();
        // Switching off the default opaque, border and content painting leaves paint() as the only
        // thing drawing the button.
        button.setOpaque(false);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFont(_textFont);
        _rolloverListener = new MouseAdapter()
        {
            @Override
            public void mouseEntered(MouseEvent e)
            {
                // Rollover is set by hand; getColorForState reads it to choose the hover colors.
                button.getModel().setRollover(true);
                button.repaint();
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                button.getModel().setRollover(false);
                button.repaint();
            }
        };
        button.addMouseListener(_rolloverListener);
        _removalListener = new AncestorListener()
        {
            // Clears hover when the button leaves the hierarchy, since no mouseExited arrives then
            // and the hover color would persist when it is shown again.
            @Override public void ancestorRemoved(AncestorEvent e)  { button.getModel().setRollover(false); button.repaint(); }
            @Override public void ancestorAdded(AncestorEvent event) { }
            @Override public void ancestorMoved(AncestorEvent event) { }
        };
        button.addAncestorListener(_removalListener);
    }

    @Override
    public void uninstallUI(JComponent c)
    {
        // Listeners come off before properties are restored, and super runs last, undoing
        // installUI in reverse.
        AbstractButton button = (AbstractButton) c;
        button.removeMouseListener(_rolloverListener);
        button.removeAncestorListener(_removalListener);
        button.setOpaque(_oldOpaque);
        button.setBorderPainted(_oldBorderPainted);
        button.setContentAreaFilled(_oldContentAreaFilled);
        button.setFont(_oldFont);
        super.uninstallUI(c);
    }

    @Override
    public void paint(Graphics g, JComponent c)
    {
        final AbstractButton button = (AbstractButton) c;
        // Works on a copy so the hints, color and stroke set here do not leak into the caller's
        // Graphics; the copy is disposed at the end.
        final Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        drawBg(g2d, button);
        drawText(g2d, button);
        drawBorder(g2d, button);

        g2d.dispose();
    }

    private void drawBg(Graphics2D g2d, AbstractButton button)
    {
        // draw background
        g2d.setColor(getBgColor(button));
        // For a 100x30 button with offsets of 1, this fills a 99x28 rect: 30 - 1 for the offset,
        // then 1 more.
        g2d.fillRoundRect(0, 0, baseWidthFor(button), baseHeightFor(button) - 1, CORNER_RADIUS, CORNER_RADIUS);
    }

    private void drawText(Graphics2D g2d, AbstractButton button)
    {
        // Null text draws nothing, but background and border are still drawn.
        if(button.getText() == null)
        {
            return;
        }

        Font font = button.getFont();

        g2d.setFont(font);
        g2d.setColor(getTextColor(button));
        FontMetrics fm = g2d.getFontMetrics(font);
        // Centers the text. Example: width 100 and string width 40 give x = 30; height 30, ascent
        // 12 and descent 4 give baseline y = 12 + (30 - 16) / 2 = 19.
        int x = (button.getWidth() - fm.stringWidth(button.getText())) / 2;
        int y = fm.getAscent() + (button.getHeight() - (fm.getAscent() + fm.getDescent())) / 2;
        g2d.drawString(button.getText(), x, y);
    }

    private void drawBorder(Graphics2D g2d, AbstractButton button)
    {
        // draw border
        g2d.setColor(getBorderColor(button));
        g2d.setStroke(new BasicStroke(0.5f));
        // Uses the same rect as drawBg so the 0.5-pixel border outlines the fill exactly.
        g2d.drawRoundRect(0, 0, baseWidthFor(button), baseHeightFor(button) - 1, CORNER_RADIUS, CORNER_RADIUS);
    }

    public Color getTextColor(AbstractButton button)
    {
        return getColorForState(button, _colorScheme.getTextColors());
    }

    private Color getBgColor(AbstractButton button)
    {
        return getColorForState(button, _colorScheme.getBackgroundColors());
    }

    protected Color getBorderColor(AbstractButton button)
    {
        return getColorForState(button, _colorScheme.getBorderColors());
    }

    /**
     * Priority is disabled, then pressed, then rollover, then normal; a disabled button under the
     * mouse still gets the disabled color.
     */
    protected Color getColorForState(AbstractButton button, ColorSchemes.StateColorMap stateColorMap)
    {
        Color result;

        if(!button.isEnabled())
        {
            result = stateColorMap.getDisabledColor();
        }
        else if(button.getModel().isPressed())
        {
            result = stateColorMap.getPressedColor();
        }
        else if(button.getModel().isRollover())
        {
            result = stateColorMap.getHoverColor();
        }
        else
        {
            result = stateColorMap.getNormalColor();
        }
        return result;
    }

    private int baseWidthFor(AbstractButton button)
    {
        return button.getWidth() - _horizontalOffset;
    }

    private int baseHeightFor(AbstractButton button)
    {
        return button.getHeight() - _verticalOffset;
    }
}
