/*
 * Toggle button whose updateUI installs a fresh NavigationButtonUi on each call, so the navigation
 * painting survives look-and-feel changes.
 */
package com.crashlytics.swing;

import javax.swing.Action;
import javax.swing.JToggleButton;

public class NavigationToggleButton extends JToggleButton {

  public NavigationToggleButton(Action action) {
    super(action);
  }

  @Override
  public void updateUI() {
    setUI(new NavigationButtonUi());
  }
}
