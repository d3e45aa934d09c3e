package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.pageanimation.AppPageMasquerade;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Glass pane for the application to facilitate animations.
 */
public class AppGlassPane extends JComponent {

  private AppPageMasquerade _animationMasquerade = null;
  private AppWindow _appWindow = null;

  public AppGlassPane(AppWindow appWindow) {
    // Opaque only when the window is not transparent, so a transparent window still shows through
    // the pane.
    setOpaque(!appWindow.isTransparent());
    _appWindow = appWindow;
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    // Enable Anti-Ailiasing
    Graphics2D g2d = (Graphics2D)g.create();
    // Hints go on a copy from g.create(), so the caller's Graphics keeps its settings; the copy is
    // disposed at the end.
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    // With no masquerade set, only the default component painting happens; set and clear switch
    // the animation overlay.
    if (_animationMasquerade != null) {
      if (_animationMasquerade.getTransformChildrenOnly()) {
        // Paint window background onto the glasspane first
        // (no other page content should be drawn behind
        // this animation approach).
        _appWindow.getCurrentPage().paintBackground(g2d);
        // Draw transformed page into clip rect of app window
        // pane area.
        Rectangle oldClip = g2d.getClipBounds();
        // Clip slightly inside the content area.
        g2d.clipRect(0, 0,
            _appWindow.getContentWidth() - 2,
            _appWindow.getContentHeight() - 2);
        // Drawn inside a clip two pixels short of the content width and height, so the image
        // cannot spill past that edge.
        g2d.drawImage(_animationMasquerade.computeTransformedImage(), 0, 0, this);
        g2d.setClip(oldClip);
      } else {
        g2d.drawImage(_animationMasquerade.computeTransformedImage(), 0, 0, this);
      }
    }
    g2d.dispose();
  }

  public void setAppPageMasquerade(AppPageMasquerade appPageMasquerade) {
    _animationMasquerade = appPageMasquerade;
  }

  public void clearAppPageMasquerade() {
    _animationMasquerade = null;
  }

}
