/*
 * Restyles a toggle button as a circle-image checkbox. Installing the UI saves the button's
 * opacity, border, fill, icons, text gap and alignment, then applies transparent settings and the
 * circle icons. Uninstalling writes the saved values back. The saved values are held per UI
 * instance.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.ide.app.Resources;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToggleButtonUI;

public class CircleCheckboxUi extends BasicToggleButtonUI {
  /**
   * A new instance per component keeps each button's saved settings separate from every other
   * button's.
   */
  public static ComponentUI createUI(JComponent c) {
    return new CircleCheckboxUi();
  }
  
  private static final ImageIcon DEFAULT_ICON = Resources.createIcon("resources/controls/control.circle.checkbox.normal.png");
  private static final ImageIcon SELECTED_ICON = Resources.createIcon("resources/controls/control.circle.checkbox.selected.png");
  
  private boolean _oldOpaque;
  private boolean _oldBorderPainted;
  private boolean _oldContentAreaFilled;
  private Icon _oldIcon;
  private Icon _oldSelectedIcon;
  private int _oldIconTextGap;
  private int _oldHorizontalAlignment;
  
  @Override
  public void installUI(JComponent c) {
    // The base install runs first, so the values saved below include whatever it applied.
    super.installUI(c);
    
    AbstractButton button = (AbstractButton) c;
    _oldOpaque = button.isOpaque();
    _oldBorderPainted = button.isBorderPainted();
    _oldContentAreaFilled = button.isContentAreaFilled();
    _oldIcon = button.getIcon();
    _oldSelectedIcon = button.getSelectedIcon();
    _oldIconTextGap = button.getIconTextGap();
    _oldHorizontalAlignment = button.getHorizontalAlignment();
    
    button.setOpaque(false);
    button.setBorderPainted(false);
    button.setContentAreaFilled(false);
    button.setIcon(DEFAULT_ICON);
    button.setSelectedIcon(SELECTED_ICON);
    // A zero gap with center alignment keeps the circle icon centered and tight against any text.
    button.setIconTextGap(0);
    button.setHorizontalAlignment(SwingConstants.CENTER);
  }
  
  @Override
  public void uninstallUI(JComponent c) {
    AbstractButton button = (AbstractButton) c;
    button.setOpaque(_oldOpaque);
    button.setBorderPainted(_oldBorderPainted);
    button.setContentAreaFilled(_oldContentAreaFilled);
    button.setIcon(_oldIcon);
    button.setSelectedIcon(_oldSelectedIcon);
    button.setIconTextGap(_oldIconTextGap);
    button.setHorizontalAlignment(_oldHorizontalAlignment);
    
    // The base uninstall runs last, after this button's own settings are restored, reversing the
    // install order.
    super.uninstallUI(c);
  }
}
