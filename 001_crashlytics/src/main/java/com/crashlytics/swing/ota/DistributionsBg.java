/*
 * Draws a background panel whose painting and drag-and-drop reactions are delegated to a swappable
 * DistributionsBgMode, with an "Upload File" button placed absolutely near the bottom center. When
 * the mode changes, the old mode is destroyed before the new one is initialized. Modes use
 * package-private hooks to add or remove the button and to set the opacity applied to the
 * children. A component listener repositions the button whenever the panel is shown or resized.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.swing.PageButton;
import com.crashlytics.swing.UiUtils;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DistributionsBg extends JPanel {
  private final ComponentListener _componentListener = new ComponentAdapter() {
    @Override public void componentShown(ComponentEvent e) {
      updateButtonLocation();
    }
    
    @Override public void componentResized(ComponentEvent e) {
      updateButtonLocation();
    }
  };

  private PageButton _uploadButton;
  /**
   * The panel starts in INITIAL so that the constructor's first setRenderingMode has a mode to
   * destroy.
   */
  private DistributionsBgMode _renderingMode = DistributionsBgMode.INITIAL;
  private float _componentOpacity = 1f;
  
  public DistributionsBg() {
    // With no layout manager, the button's position comes only from updateButtonLocation.
    setLayout(null);
    _uploadButton = new PageButton("Upload File");
    setRenderingMode(DistributionsBgMode.FULL_SIZE);
    addComponentListener(_componentListener);
  }

  public void setRenderingMode(DistributionsBgMode mode) {
    // A null mode is rejected before the current mode is destroyed, so the panel's state stays
    // unchanged.
    if (mode == null) {
      throw new IllegalArgumentException("mode must not be null");
    }
    
    // The old mode is destroyed first so that it can undo its own changes, such as removing the
    // button, before the new mode sets up its state.
    _renderingMode.destroy(this);
    _renderingMode = mode;
    _renderingMode.init(this);
    repaint();
  }

  public void addUploadActionListener(ActionListener listener) {
    _uploadButton.addActionListener(listener);
  }

  public void dragEntered() {
    _renderingMode.dragEntered(this);
  }
  
  public void dragExited() {
    _renderingMode.dragExited(this);
  }
  
  public void dropHandlingStarted() {
    _renderingMode.dropHandlingStarted(this);
  }
  
  public void dropHandlingEnded() {
    _renderingMode.dropHandlingCompleted(this);
  }

  public void pauseAnimations() {
    _renderingMode.pauseAnimations();
  }
  
  public void resumeAnimations() {
    _renderingMode.resumeAnimations();
  }

  void setComponentOpacity(float opacity) {
    _componentOpacity = opacity;
  }

  void addUploadButton() {
    add(_uploadButton);
  }

  void removeUploadButton() {
    remove(_uploadButton);
  }

  @Override protected void paintComponent(Graphics g) {
    // There is no super call, so the mode paints the entire background for the current width and
    // height.
    _renderingMode.render(g, getWidth(), getHeight());
  }
  
  @Override protected void paintChildren(Graphics g) {
    // Apply the opacity
    Graphics2D g2d = (Graphics2D) g.create();
    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, _componentOpacity));
    super.paintChildren(g2d);
    g2d.dispose();
  }

  private void updateButtonLocation() {
    Point p = UiUtils.pointForCenteringWithin(getWidth(), getHeight(), _uploadButton.getWidth(), _uploadButton.getHeight());
    // Only the centered x is used. The y places the button 20 pixels above the bottom edge: for a
    // panel height of 300 and a button height of 30, y is 250.
    _uploadButton.setLocation(p.x, getHeight() - _uploadButton.getHeight() - 20);
  }
  
  /**
   * Opens a demo window showing the panel in its default full-size mode.
   */
  public static void main(String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override public void run() {
        JFrame frame = new JFrame();
        frame.setTitle("Distributions Background");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        Container c = frame.getContentPane();
        c.setLayout(new BorderLayout());

        DistributionsBg bg = new DistributionsBg();
        c.add(bg, BorderLayout.CENTER);

        frame.setSize(322, 382);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
      }
    });
  }
}
