/*
 * A LinkLabel set in the login font, with a 2-pixel gap between icon and text; the shorter
 * constructors pass a null icon and left alignment. The plus-button icons are loaded once as
 * protected static fields.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.ide.app.Resources;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;

public class LoginLabel extends LinkLabel {
  protected static final ImageIcon NORMAL_ICON = Resources.createIcon("resources/controls/control.button.plus.normal.png");
  protected static final ImageIcon ACTIVE_ICON = Resources.createIcon("resources/controls/control.button.plus.active.png");
  protected static final ImageIcon HOVER_ICON = Resources.createIcon("resources/controls/control.button.plus.hover.png");

  public LoginLabel(String text, String url) {
    this(text, url, SwingConstants.LEFT);
  }

  public LoginLabel(String text, String url, int align) {
    // A null icon here means LinkLabel's normal icon is null.
    this(text, null, url, align);
  }

  public LoginLabel(String text, Icon icon, String url, int align) {
    super(text, icon, url, align);
    setFont(UiConstants.LOGIN_FONT);
    // A 2-pixel gap between the icon and the text.
    setIconTextGap(2);
  }
}
