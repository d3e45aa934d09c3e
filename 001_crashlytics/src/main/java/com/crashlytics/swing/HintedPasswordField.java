/*
 * Password field that paints a hint through HintedTextHelper on top of its normal rendering.
 * updateUI reapplies the transparent border, colors and focusability each time the UI delegate is
 * replaced.
 */
package com.crashlytics.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JPasswordField;

public class HintedPasswordField extends JPasswordField
{
    private final HintedTextHelper _helper;

    public HintedPasswordField(String hint, Color hintColor, Font hintFont, int hintAlignment)
    {
        super();
        _helper = new HintedTextHelper(this, hint, hintColor, hintFont, hintAlignment);
    }

    @Override
    public void updateUI()
    {
        super.updateUI();
        setOpaque(false);
        setBorder(UiConstants.HINTED_TEXT_FIELD_BORDER);
        setBackground(UiConstants.COLOR_TRANSPARENT);
        setForeground(UiConstants.COLOR_TEXT_PRIMARY);
        setCaretColor(UiConstants.COLOR_TEXT_PRIMARY);
        setFocusable(true);
    }

    @Override protected void paintComponent(Graphics g)
    {
        // The hint is drawn after super so it sits on top of the painted field.
        super.paintComponent(g);
        _helper.paintHint(g);
    }
}
