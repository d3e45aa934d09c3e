/*
 * Loads images and icons from a replaceable resource provider, preferring a double-resolution
 * "@2x" file on high-density Mac displays. A high-density image is wrapped in a RetinaImage whose
 * reported size is half of the file's pixel size, while the full-resolution pixels travel with it.
 * drawImage and RetinaIcon draw such an image at half scale so it fills its logical size with full
 * detail. Display density is detected once, on first use, and cached for the life of the class.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.tools.android.ResourceProvider;
import com.crashlytics.util.JavaSupportUtil;
import com.crashlytics.util.OsUtil;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.io.IOUtils;

public class Resources {

  /**
   * Swappable through setResourceProvider; the default reads from this class's class loader, and a
   * provider set later only affects images created after that.
   */
  private static ResourceProvider resourceProvider = new ResourceProvider() {
    @Override
    public InputStream getResourceStream(final String path) {
      return Resources.class.getClassLoader().getResourceAsStream(path);
    }
  };

  public static void setResourceProvider(final ResourceProvider p) {
    resourceProvider = p;
  }

  public static ResourceProvider getResourceProvider() {
    return resourceProvider;
  }

  public static BufferedImage createImage(String path) {
    BufferedImage image = null;
    if (hasRetinaDisplay()) {
      image = createFabricRetinaImage(path);
    }
    if (image == null) {
      image = createFabricImage(path);
    }
    if (image == null) {
      throw new RuntimeException("Couldn't read: " + path);
    }
    return image;
  }

  private static RetinaImage createFabricRetinaImage(String path) {
    // load a retina image if one exists, otherwise return null
    BufferedImage bufferedImage;
    RetinaImage image = null;
    InputStream stream = null;
    try {
      // A missing resource gives a null stream, which makes ImageIO.read throw; the catch turns
      // that into a null result.
      stream = resourceProvider.getResourceStream(toRetinaPath(path));
      bufferedImage = ImageIO.read(stream);
      if (bufferedImage != null) {
        image = new RetinaImage(bufferedImage);
      }
    } catch (Exception e) {
      // ignore we may not have a high DPI icon.
    } finally {
      IOUtils.closeQuietly(stream);
    }
    return image;
  }

  public static ImageIcon createIcon(String path) {
    ImageIcon icon = null;
    if (hasRetinaDisplay()) {
      // check if an icon exists
      RetinaImage image = createFabricRetinaImage(path);
      if (image != null) {
        icon = new RetinaIcon(image);
      }
    }
    if (icon == null) {
      // the old way of loading images
      BufferedImage image = createImage(path);
      icon = new ImageIcon(image);
    }

    return icon;
  }

  private static String toRetinaPath(String path) {
    int fileExtensionIndex = path.lastIndexOf('.');
    if (fileExtensionIndex >= 0) {
      path = path.substring(0, fileExtensionIndex) + "@2x" + path.substring(fileExtensionIndex);
    } else {
      // append the @2x retina designation to the name
      path = path + "@2x";
    }
    return path;
  }

  private static BufferedImage createFabricImage(String path) {
    InputStream stream = null;
    try {
      stream = resourceProvider.getResourceStream(path);
      // Returns null, not an exception, for a missing or unreadable resource, so createImage can
      // decide whether to throw.
      return ImageIO.read(stream);
    } catch (Exception e) {
      return null;
    } finally {
      IOUtils.closeQuietly(stream);
    }
  }

  /**
   * Null means not yet checked; volatile plus the lock below make the check run at most once even
   * with several threads.
   */
  private static volatile Boolean hasRetinaDisplay;

  public static boolean hasRetinaDisplay() {
    if (hasRetinaDisplay == null) {
      synchronized (Resources.class) {
        if (hasRetinaDisplay == null) {
          hasRetinaDisplay = checkForRetinaDisplay();
        }
      }
    }
    return hasRetinaDisplay;
  }

  private static boolean checkForRetinaDisplay() {
    // Apple VMs report scale through a desktop property, and newer Mac VMs only through a private
    // field on the screen device; a scale of exactly 2 counts as high-density and anything else as
    // not.
    if (isAppleVm() && JavaSupportUtil.isAboveVersion(1, 6, 0, 33)) {
      // On Apple VMs the desktop property apple.awt.contentScaleFactor tells the display scale.
      Object scale = Toolkit.getDefaultToolkit().getDesktopProperty("apple.awt.contentScaleFactor");

      // A retina screen has a contentScaleFactor of 2.
      if (scale instanceof Float && ((Float) scale).intValue() == 2) {
        return true;
      }
    } else if (OsUtil.isOsMacOsX() && JavaSupportUtil.isAboveVersion(1, 7, 0, 40)) {
      // On newer Mac OS X VMs look at the pixel scale factor on the default graphics device.
      GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
      try {
        Field field = device.getClass().getDeclaredField("scale");
        if (field == null) {
          return false;
        }
        field.setAccessible(true);
        Object scale = field.get(device);
        if (scale instanceof Integer && ((Integer) scale).intValue() == 2) {
          return true;
        }
      } catch (Exception e) {
        // Reflection failures, for example a device class without that field, mean "not
        // high-density".
        return false;
      }
    }
    return false;
  }

  private static boolean isAppleVm() {
    String vendor = System.getProperty("java.vm.vendor");
    return vendor != null && vendor.contains("Apple");
  }

  public static void drawImage(Graphics2D g2, BufferedImage image, int x, int y) {
    if (image instanceof RetinaImage) {
      BufferedImage retinaImage = ((RetinaImage) image).getDelegate();
      // draw at 1/2 scale
      Graphics2D newG2 = (Graphics2D) g2.create(x, y, image.getWidth(), image.getHeight());
      AffineTransform transform = g2.getTransform();
      newG2.scale(.5, .5);
      newG2.drawImage(retinaImage, 0, 0, null);
      newG2.setTransform(transform);
      newG2.dispose();
    } else {
      g2.drawImage(image, x, y, null);
    }
  }

  private static class RetinaImage extends BufferedImage {
    private BufferedImage _delegate;

    public RetinaImage(BufferedImage image) {
      // Reports half of the file's size, for example 27x27 for a 54x54 file, so layout code sees
      // the logical size; its own pixels stay blank, and only the delegate is drawn.
      super(image.getWidth() / 2, image.getHeight() / 2, TYPE_INT_ARGB);
      _delegate = image;
    }

    public BufferedImage getDelegate() {
      return _delegate;
    }
  }

  private static class RetinaIcon extends ImageIcon {
    public RetinaIcon(RetinaImage image) {
      super(image);
    }

    @Override
    public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
      // The cast holds because the only constructor takes a RetinaImage, which ImageIcon returns
      // from getImage.
      drawImage((Graphics2D) g, (RetinaImage) getImage(), x, y);
    }
  }
}
