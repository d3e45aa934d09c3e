/*
 * Shows an app's icon beside its name and bundle ID, starting with default texts. The two text
 * labels sit in a column with flexible spacers above and below them, which keeps them vertically
 * centered. The icon sits to the west with a 10 px gap. The setters replace the icon and texts in
 * place.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.ide.app.TextResource;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AppIconNameLabel extends JPanel {
  
  /**
   * Starts with an empty ImageIcon. The 42×42 preferred size reserves the icon's space before a
   * real icon is set.
   */
  private JLabel _appIconLabel = new JLabel(new ImageIcon());
  private JLabel _appBundleID;
  private JLabel _appName;
  
  public AppIconNameLabel() {
    _appIconLabel.setPreferredSize(new Dimension(42, 42));
    _appName = UiUtils.createPlaintextLabel(TextResource.AppIconNameLabel_defaultAppName);
    _appName.setFont(UiConstants.FONT_APP_NAME);
    _appName.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    
    _appBundleID = UiUtils.createPlaintextLabel(TextResource.AppIconNameLabel_defaultBundleId);
    // The bundle ID uses the same font as the name and differs only by the secondary text color.
    _appBundleID.setFont(UiConstants.FONT_APP_NAME);
    _appBundleID.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
    
    JPanel appInfoPanel = LayoutUtil.createTransparentPanel();
    appInfoPanel.setLayout(MigBoxLayout.createYAxisLayout());
    appInfoPanel.add(LayoutUtil.createVerticalSpacer(), MigBoxLayout.FLEXIBLE);
    appInfoPanel.add(_appName, MigBoxLayout.FIX_Y);
    // A fixed 4 px gap separates the name from the bundle ID.
    appInfoPanel.add(Box.createVerticalStrut(4), MigBoxLayout.FIX_Y);
    appInfoPanel.add(_appBundleID, MigBoxLayout.FIX_Y);
    appInfoPanel.add(LayoutUtil.createVerticalSpacer(), MigBoxLayout.FLEXIBLE);
    
    setOpaque(false);
    setLayout(new BorderLayout(10, 0));
    add(_appIconLabel, BorderLayout.WEST);
    add(appInfoPanel, BorderLayout.CENTER);
  }
  
  public JLabel getAppIconLabel() {
    return _appIconLabel;
  }
  
  public void setAppIcon(ImageIcon icon) {
    _appIconLabel.setIcon(icon);
  }
  
  public void setNameText(String name) {
    _appName.setText(name);
  }
  
  public void setBundleIDText(String bundleID) {
    _appBundleID.setText(bundleID);
  }
}
