/*
 * Paints a black shadow band across the top of a component, one line per row, with alpha changing
 * linearly from fromAlpha toward toAlpha. The last row stops one step short of toAlpha; for
 * example, height 4 from 0.4 to 0 paints 0.4, 0.3, 0.2 and 0.1. Every alpha must lie between 0 and
 * 1, or AlphaComposite.getInstance throws.
 */
package com.crashlytics.swing;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class TopShadowPainter {
    private final float _startAlpha;
    private final float _alphaDelta;
    private final int _shadowHeight;

    public TopShadowPainter(int shadowHeight, float fromAlpha, float toAlpha) {
        _shadowHeight = shadowHeight;
        _startAlpha = fromAlpha;
        _alphaDelta = fromAlpha - toAlpha;
    }

    public void paint(Graphics graphics, int width) {
        Graphics2D g2d = (Graphics2D) graphics.create();
        g2d.setColor(Color.BLACK);
        for (int lineNumber = 0; lineNumber < _shadowHeight; lineNumber++) {
            float alpha = _startAlpha - (_alphaDelta * ((float) lineNumber / (float) _shadowHeight));
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            g2d.drawLine(0, lineNumber, width, lineNumber);
        }
        g2d.dispose();
    }
}
