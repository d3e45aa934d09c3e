// Stand-in for the IDE: loads an icon from the calling class's own class path.
package com.intellij.openapi.util;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class IconLoader {
  /**
   * @return the icon at the path, looked up through the caller's class, or null when it is missing
   */
  public static Icon getIcon(String path) {
    Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
    URL url = caller.getResource(path);
    return url == null ? null : new ImageIcon(url);
  }
}
