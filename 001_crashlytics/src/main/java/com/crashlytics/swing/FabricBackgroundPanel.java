/*
 * Hosts one AppPage, made visible and filling the panel through a BorderLayout, and paints a
 * radial-gradient background behind it that is sized to the panel's current width and height on
 * each paint.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.FabricRadialGradientBackground;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * This panel gives the {@link AppPage} a background painted with a radial gradient.
 */
public class FabricBackgroundPanel extends JPanel {
  
  private final FabricRadialGradientBackground _painter = new FabricRadialGradientBackground();
  private final AppPage _currentPage;
  
  public FabricBackgroundPanel(final AppPage currentPage) {
    _currentPage = currentPage;
    setLayout(new BorderLayout());
    currentPage.setVisible(true);
    add(_currentPage, BorderLayout.CENTER);
  }
  
  @Override
  public void paintComponent(final Graphics graphics) {
    super.paintComponent(graphics);
    // The gradient is drawn after the default fill so that it covers it, and before the page is
    // painted, since Swing paints children after paintComponent.
    _painter.paint(graphics, getWidth(), getHeight());
  }
  
  @Override
  public String toString() {
    return "FabricBackgroundPanel[bounds: " + getBounds() + ", component: " + _currentPage + "]";
  }
}
