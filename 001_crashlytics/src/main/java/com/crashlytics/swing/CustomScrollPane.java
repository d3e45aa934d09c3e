/*
 * A scroll pane that is borderless and transparent, with thin scrollbars whose arrow buttons are
 * zero-size and that paint their track and thumb in the colours of a ScrollStyles value. Every
 * constructor leads into the five-argument one. The shorter ones default to as-needed scrollbars,
 * HOLLOW_ON_BACKGROUND and copying the component's bounds. Each scrollbar gets its own
 * CustomScrollBarUI, an inner class that reads the outer pane's style when painting.
 */
package com.crashlytics.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.plaf.metal.MetalScrollBarUI;

/**
 * A scrollpane that is rounded and has thin scrollbars.
 */
public class CustomScrollPane extends JScrollPane {

  /**
   * Scrollbars are made this plus 2 pixels thick, so 9.
   */
  private static final int V_THUMB_WIDTH = 7;

  /**
   * HOLLOW_ON_BACKGROUND only outlines the thumb; FILLED_ON_LIGHT fills it.
   */
  public enum ScrollStyles {
    HOLLOW_ON_BACKGROUND(UiConstants.SCROLL_TRACK_COLOR, Color.GRAY, false),
    FILLED_ON_LIGHT(Color.LIGHT_GRAY, Color.GRAY, true);

    private final Color _thumbColor;
    private final boolean _fillThumb;
    private final Color _trackColor;

    private ScrollStyles(Color trackColor, Color thumbColor, boolean fillThumb) {
      _trackColor = trackColor;
      _thumbColor = thumbColor;
      _fillThumb = fillThumb;
    }

    public Color getThumbColor() {
      return _thumbColor;
    }

    public boolean fillThumb() {
      return _fillThumb;
    }

    public Color getTrackColor() {
      return _trackColor;
    }
  }

  private final ScrollStyles _style;

  public CustomScrollPane(JComponent component) {
    this(component, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED,
        ScrollStyles.HOLLOW_ON_BACKGROUND, true);
  }

  public CustomScrollPane(JComponent component, boolean setBounds) {
    this(component, VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_AS_NEEDED,
        ScrollStyles.HOLLOW_ON_BACKGROUND, setBounds);
  }

  public CustomScrollPane(JComponent component, int verticalFlag, int horizonalFlag,
      ScrollStyles style) {
    this(component, verticalFlag, horizonalFlag, style, true);
  }

  public CustomScrollPane(JComponent component, int verticalFlag, int horizontalFlag,
      ScrollStyles style, boolean setBounds) {
    super(component, verticalFlag, horizontalFlag);
    _style = style;

    // The viewport border, the border, and the opacity of both viewport and pane are all cleared,
    // so only the wrapped component and the thin bars show.
    setViewportBorder(UiConstants.EMPTY_BORDER);
    JScrollBar v = getVerticalScrollBar();
    configScrollBar(v, true);
    JScrollBar h = getHorizontalScrollBar();
    configScrollBar(h, false);
    setColumnHeaderView(null);
    setBorder(UiConstants.EMPTY_BORDER);
    getViewport().setOpaque(false);
    setOpaque(false);
    // When requested, the pane takes the bounds the component has now; later changes to the
    // component are not followed.
    if (setBounds) {
      setBounds(component.getBounds());
    }
  }

  private void configScrollBar(JScrollBar sb, boolean vertical) {
    // Only the thickness is fixed; the length keeps the scrollbar's current maximum along its
    // axis.
    Dimension maxSize = vertical ? new Dimension(V_THUMB_WIDTH + 2, sb.getMaximumSize().height)
        : new Dimension(sb.getMaximumSize().width, V_THUMB_WIDTH + 2);
    sb.setMaximumSize(maxSize);
    // Preferred size is set to the same value so layouts give the bar exactly 9 pixels of
    // thickness.
    sb.setPreferredSize(maxSize);
    sb.setUI(new CustomScrollBarUI());
    sb.setBorder(UiConstants.EMPTY_BORDER);
  }

  /**
   * A simpler scroll bar that has no increase or decrease arrows.
   */
  private class CustomScrollBarUI extends MetalScrollBarUI {

    /**
     * A zero-size button with no border or fill, so the arrow buttons take no space and paint
     * nothing.
     */
    private JButton createEmptyButton() {
      JButton b = new JButton();
      b.setSize(0, 0);
      b.setPreferredSize(new Dimension(0, 0));
      b.setMaximumSize(new Dimension(0, 0));
      b.setBorder(null);
      b.setBorderPainted(false);
      b.setContentAreaFilled(false);
      return b;
    }

    @Override
    protected JButton createDecreaseButton(int orientation) {
      return createEmptyButton();
    }

    @Override
    protected JButton createIncreaseButton(int orientation) {
      return createEmptyButton();
    }

    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {
      // The style is read on each paint from the enclosing pane.
      g.setColor(_style.getThumbColor());
      if (_style.fillThumb()) {
        // One pixel is taken off the width and height so the rounded shape, drawn with 5-pixel
        // arcs, stays inside the thumb bounds.
        g.fillRoundRect(thumbBounds.x, thumbBounds.y, thumbBounds.width - 1, thumbBounds.height - 1,
            5, 5);
      } else {
        g.drawRoundRect(thumbBounds.x, thumbBounds.y, thumbBounds.width - 1,
            thumbBounds.height - 1, 5, 5);
      }
    }

    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
      // The track is a plain rectangle covering its whole bounds.
      g.setColor(_style.getTrackColor());
      g.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);
    }

  }
}
