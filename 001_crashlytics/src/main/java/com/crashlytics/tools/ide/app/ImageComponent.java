package com.crashlytics.tools.ide.app;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class ImageComponent extends JComponent {

  private BufferedImage _image;
  private final double _scale;

  public ImageComponent(BufferedImage image, double scale) {
    _image = image;
    _scale = scale;
  }

  public void setImage(BufferedImage image) {
    _image = image;
    repaint();
  }

  /**
   * Shows the image at 1/_scale size, cropped to the component. With width 100 and scale 2.0,
   * source pixels 0 to 200 are drawn and then halved to fill 100 units.
   */
  @Override
  protected void paintComponent(Graphics g) {
    if (_image == null)
      return;

    // Get the component's dimensions, scaled.
    int w = (int) (getWidth() * _scale);
    int h = (int) (getHeight() * _scale);

    // Make a Graphics2D-copy of the Graphics...
    Graphics2D g2d = (Graphics2D) g.create();

    AffineTransform oldXform = g2d.getTransform();

    // Take drawing scale into account...
    double drawingScale = 1.0 / _scale;
    g2d.scale(drawingScale, drawingScale);

    // Draw image with top left corner at dest (0, 0) and bottom right corner at dest (w, h)
    // subimage from source (0, 0) to (w, h) is copied.
    g2d.drawImage(_image, 0, 0, w, h, 0, 0, w, h, null);

    // Restore transform and dispose of the copy...
    g2d.setTransform(oldXform);
    g2d.dispose();
  }
}
