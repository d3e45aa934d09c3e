/*
 * A JLabel that acts like a link. A mouse listener swaps the icon and text color between normal,
 * hover and active (pressed) values. A click on an enabled label opens its URL in the browser or,
 * if no URL is set, calls the listener set with setAction. Hover and active values are optional.
 * The normal color is required and starts as the accent color.
 */
package com.crashlytics.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Provides a label which presents itself as a link targeted to the provided URL. When the label is
 * clicked, the provided URL will be navigated to in the browser.
 */
public class LinkLabel extends JLabel {
  private final MouseListener _mouseListener = new MouseAdapter() {
    @Override
    public void mousePressed(MouseEvent e) {
      // The pressed icon and color apply only when set; otherwise the hover look stays while the
      // button is held.
      if (getActiveIcon() != null) {
        setIcon(getActiveIcon());
      }
      if (getActiveColor() != null) {
        setForeground(getActiveColor());
      }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      // Release restores the normal look even while the pointer is still over the label, so hover
      // shows again only after the pointer leaves and re-enters.
      setIcon(getNormalIcon());
      setForeground(getNormalColor());
    }

    @Override
    public void mouseEntered(MouseEvent e) {
      if (getHoverIcon() != null) {
        setIcon(getHoverIcon());
      }
      if (getHoverColor() != null) {
        setForeground(getHoverColor());
      }
    }

    @Override
    public void mouseExited(MouseEvent e) {
      setIcon(getNormalIcon());
      setForeground(getNormalColor());
    }

    @Override
    public void mouseClicked(MouseEvent event) {
      // Clicks on a disabled label are ignored.
      if (isEnabled()) {
        onClick(event);
      }
    }
  };

  private String _url;
  private Color _normalColor;
  private Color _hoverColor;
  private Color _activeColor;
  private Icon _normalIcon;
  private Icon _hoverIcon;
  private Icon _activeIcon;

  private ActionListener _actionListener;

  /**
   * No URL is set, so a click only fires a listener given to setAction.
   */
  public LinkLabel() {
    init(null);
  }

  public LinkLabel(Icon icon, String url, int horizontalAlignment) {
    super(icon, horizontalAlignment);
    setNormalIcon(icon);
    init(url);
  }

  public LinkLabel(Icon icon, String url) {
    super(icon);
    setNormalIcon(icon);
    init(url);
  }

  public LinkLabel(String text, String url, int horizontalAlignment) {
    super(text, horizontalAlignment);
    init(url);
  }

  public LinkLabel(String text, Icon icon, String url, int horizontalAlignment) {
    super(text, icon, horizontalAlignment);
    setNormalIcon(icon);
    init(url);
  }

  public LinkLabel(String text, String url) {
    super(text);
    init(url);
  }

  private void init(String url) {
    // Every constructor runs this, so each label gets the listener, the normal color and a cursor
    // that matches the URL.
    addMouseListener(_mouseListener);
    setNormalColor(UiConstants.COLOR_ACCENT_NORMAL);
    setUrl(url);
  }

  protected void onClick(MouseEvent event) {
    // A URL takes precedence: if both a URL and a listener are set, only the browser opens.
    if (_url != null) {
      UiUtils.safeOpenUrlInBrowser(_url);
    } else if (_actionListener != null) {
      // The ActionEvent takes the MouseEvent as its source, reuses its event id and uses its
      // string form as the command.
      _actionListener.actionPerformed(new ActionEvent(event, event.getID(), event.toString()));
    }
  }

  /** Sets the URL to which this label will link when it is clicked. */
  public void setUrl(String url) {
    this._url = url;
    // The hand cursor shows only when there is a URL; labels driven by a listener alone keep the
    // default cursor.
    setCursor(_url != null
        ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        : Cursor.getDefaultCursor());
  }

  /** Returns the URL to which this label will be linked to */
  public String getUrl() {
    return this._url;
  }

  public Color getNormalColor() {
    return _normalColor;
  }

  public void setNormalColor(Color c) {
    // Null is refused because release and exit restore this color as the foreground.
    if (c == null) {
      throw new IllegalArgumentException("normal color may not be null");
    }
    _normalColor = c;
    setForeground(c);
  }

  public Color getHoverColor() {
    return _hoverColor;
  }

  public void setHoverColor(Color c) {
    _hoverColor = c;
  }

  public Color getActiveColor() {
    return _activeColor;
  }

  public void setActiveColor(Color c) {
    _activeColor = c;
  }

  public Icon getNormalIcon() {
    return _normalIcon;
  }

  public void setNormalIcon(Icon i) {
    _normalIcon = i;
    // Shown at once, and restored after every hover and press; a null normal icon leaves the label
    // without an icon after a hover.
    setIcon(i);
  }

  public Icon getHoverIcon() {
    return _hoverIcon;
  }

  public void setHoverIcon(Icon i) {
    _hoverIcon = i;
  }

  public Icon getActiveIcon() {
    return _activeIcon;
  }

  public void setActiveIcon(Icon i) {
    _activeIcon = i;
  }

  /**
   * Called on click only when the URL is null.
   */
  public void setAction(ActionListener actionListener) {
    _actionListener = actionListener;
  }
}
