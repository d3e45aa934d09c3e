/*
 * Builds a horizontal bar of navigation toggle buttons that share one size, each followed by a
 * separator. A flexible spacer then pushes the optional extra button to the far right, behind its
 * own separator.
 */
package com.crashlytics.swing;

import com.google.common.base.Optional;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class NavigationButtonsPanel extends JPanel {
  private final Dimension _buttonDim;

  public NavigationButtonsPanel(Dimension buttonDim, Optional<JButton> rightAligned, JToggleButton... buttons) {
    _buttonDim = buttonDim;
    layoutComponents(rightAligned, buttons);

    setOpaque(false);
  }

  private void layoutComponents(Optional<JButton> rightAligned, JToggleButton... buttons) {
    setLayout(MigBoxLayout.createXAxisLayout());

    // Sharing one ButtonGroup allows at most one toggle button to be selected at a time.
    ButtonGroup navButtonGroup = new ButtonGroup();
    for (JToggleButton button : buttons) {
      button.setPreferredSize(_buttonDim);
      button.setBorder(BorderFactory.createEmptyBorder());
      navButtonGroup.add(button);
      add(button, MigBoxLayout.FIX_X);
      add(createSeparator(), MigBoxLayout.FIX_X);
    }

    // Two toggles and a right button give this order: toggle, separator, toggle, separator,
    // spacer, separator, right button. With no toggles, only the spacer and the optional button
    // remain.
    add(LayoutUtil.createHorizontalSpacer(), MigBoxLayout.FLEXIBLE);

    if (rightAligned.isPresent()) {
      add(createSeparator(), MigBoxLayout.FIX_X);
      rightAligned.get().setPreferredSize(_buttonDim);
      add(rightAligned.get(), MigBoxLayout.FIX_X);
    }
  }

  private Component createSeparator() {
    return LayoutUtil.createExpandingSquare(UiConstants.APP_TABLE_GRID_COLOR);
  }
}
