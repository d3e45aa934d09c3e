/*
 * A button built from an Action that reinstalls NavigationButtonUi whenever updateUI runs, so a
 * look-and-feel change keeps this look.
 */
package com.crashlytics.swing;

import javax.swing.Action;
import javax.swing.JButton;

public class KitsNavigationButton extends JButton {
  public KitsNavigationButton(Action a) {
    super(a);
  }

  @Override
  public void updateUI() {
    setUI(new NavigationButtonUi());
  }
}
