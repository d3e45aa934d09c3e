/*
 * A JButton that always uses a FlatButtonUi built from its color scheme, falling back to the
 * default button scheme when none is set; setting a scheme rebuilds the UI.
 */
package com.crashlytics.swing;

import javax.swing.JButton;
import javax.swing.plaf.ComponentUI;

@SuppressWarnings("serial")
public class FlatButton extends JButton {
  
  private ColorSchemes.ColorScheme _colorScheme;
  
  public ColorSchemes.ColorScheme getColorScheme() {
    return (_colorScheme == null) ? ColorSchemes.DEFAULT_BUTTON_COLOR_SCHEME : _colorScheme;
  }
  
  public void setColorScheme(final ColorSchemes.ColorScheme colorScheme) {
    _colorScheme = colorScheme;
    updateUI();
  }
  
  @Override
  public void updateUI() {
    setUI(new FlatButtonUi(getColorScheme()));
  }

  @Override
  public FlatButtonUi getUI() {
    return (FlatButtonUi)super.getUI();
  }

  /**
   * Any other UI class is rejected, which keeps the cast in getUI from failing.
   */
  @Override
  protected void setUI(final ComponentUI newUI) {
    if (!(newUI instanceof FlatButtonUi)) {
      throw new IllegalArgumentException("new UI must be a FlatButtonUi");
    }
    super.setUI(newUI);
  }
}
