// Stand-in for the JDK's former com.sun.awt.AWTUtilities, on java.awt.Window's own translucency API.
package com.sun.awt;

import java.awt.Color;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

public class AWTUtilities {
  public enum Translucency {
    PERPIXEL_TRANSPARENT, TRANSLUCENT, PERPIXEL_TRANSLUCENT
  }

  public static boolean isTranslucencySupported(Translucency translucency) {
    return !GraphicsEnvironment.isHeadless() && GraphicsEnvironment.getLocalGraphicsEnvironment()
        .getDefaultScreenDevice().isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.valueOf(translucency.name()));
  }

  /**
   * A window made non-opaque gets a fully transparent background, which Window allows only for an
   * undecorated window on a screen with per-pixel translucency.
   */
  public static void setWindowOpaque(Window window, boolean isOpaque) {
    Color background = window.getBackground() == null ? Color.WHITE : window.getBackground();
    window.setBackground(new Color(background.getRed(), background.getGreen(), background.getBlue(), isOpaque ? 255 : 0));
  }
}
