package com.crashlytics.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTextField;

/**
 * This is a helper class for hinted text components that allows isShowingHint() to be called and maintains the code
 * specifically relevant to painting and handling hint attributes, namely hint text and hint color.
 *
 */
public class HintedTextHelper
{
    /**
     * Values for hintAlignment; any value other than CENTER, such as JTextField.LEFT, takes the same
     * path as LEFT.
     */
    public static final int LEFT = 0;
    public static final int CENTER = 1;

    private final JTextField _textField;
    private String _hint;
    private Color _hintColor;
    private Font _hintFont;
    private int _hintAlignment;

    public HintedTextHelper(JTextField textField, String hint, Color hintColor, Font hintFont, int hintAlignment)
    {
        _textField = textField;
        _hint = hint;
        _hintColor = hintColor;
        _hintFont = hintFont;
        _hintAlignment = hintAlignment;
    }
    public boolean isShowingHint()
    {
        // The hint shows only when there is one and the text is null or empty, so any typed
        // character hides it.
        return _hint != null && (_textField.getText() == null || _textField.getText().isEmpty());
    }

    protected void paintHint(Graphics g)
    {
        if (isShowingHint())
        {
            Graphics2D g2 = (Graphics2D) g;
            // With no hint color, the field's foreground color is used.
            g2.setColor(_hintColor == null ? _textField.getForeground() : _hintColor);

            if (_hintFont != null)
            {
                g2.setFont(_hintFont);
            }

            // Measured after any hint font is set, so the width matches the text that is drawn.
            int hintWidth = (int) g.getFontMetrics().getStringBounds(_hint, g).getWidth();
            if (_hintAlignment == CENTER)
            {
                g2.drawString(_hint, _textField.getWidth()/2 - hintWidth/2, 25);
            }
            else
            {
                g2.drawString(_hint, 13, 21);
            }
        }
    }
}
