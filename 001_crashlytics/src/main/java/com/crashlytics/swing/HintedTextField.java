/*
 * Text field that paints a hint through HintedTextHelper on top of its normal rendering. updateUI
 * reapplies the transparent styling each time the UI delegate is replaced.
 */
package com.crashlytics.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JTextField;

/**
 * Specialized text field that paints a hint while it is empty
 *
 */
public class HintedTextField extends JTextField
{
    private final HintedTextHelper _helper;

    public HintedTextField(String hint, Color hintColor, Font hintFont, int hintAlignment)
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
        // Forced on every updateUI, so a look-and-feel switch re-enables and makes editable a
        // field that was turned off.
        setEnabled(true);
        setEditable(true);
        setFocusable(true);
    }

    @Override protected void paintComponent(Graphics g)
    {
        // The hint is drawn after the field's own painting so it appears over the empty text area.
        super.paintComponent(g);
        _helper.paintHint(g);
    }
}
