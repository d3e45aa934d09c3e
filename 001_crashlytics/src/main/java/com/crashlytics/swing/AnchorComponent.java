/*
 * Wraps one component in a transparent panel and lets callers move it between the left, center and
 * right anchors of a MinMaxAnchorLayout. It starts centered.
 */
package com.crashlytics.swing;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class AnchorComponent extends JPanel {
  private final JComponent _component;
  
  public AnchorComponent(JComponent component) {
    _component = component;
    
    setOpaque(false);
    setLayout(new MinMaxAnchorLayout());
    add(_component, MinMaxAnchorLayout.Anchor.CENTER);
  }
  
  /**
   * The anchor is changed by removing and re-adding the component with a new constraint, and
   * revalidate triggers a fresh layout.
   */
  public void setAnchorRight() {
    remove(_component);
    add(_component, MinMaxAnchorLayout.Anchor.RIGHT);
    revalidate();
  }
  
  public void setAnchorLeft() {
    remove(_component);
    add(_component, MinMaxAnchorLayout.Anchor.LEFT);
    revalidate();
  }
  
  public void setAnchorCenter() {
    remove(_component);
    add(_component, MinMaxAnchorLayout.Anchor.CENTER);
    revalidate();
  }
}
