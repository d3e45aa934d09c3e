/*
 * Static Swing helpers, most of them stateless: font resolution, delayed and background tasks,
 * browser and clipboard access, image scaling and centering math. The font helpers share three
 * static fields that stay empty until the first createFont or createSystemFont call runs
 * initializeFonts. That setup registers the bundled font files, then snapshots the installed
 * family names, then picks substitutes for the preferred families. Every later lookup reads only
 * those tables.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.app.Resources;
import com.sun.awt.AWTUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * General UI utilities.
 */
public class UiUtils {

  /**
   * Maps a preferred family to the installed family chosen for it at initialization. Only two keys
   * are ever put.
   */
  private static final HashMap<String,String> FONTS_MAP = new HashMap<String, String>();
  /**
   * Every family name the graphics environment reported after the bundled fonts were registered.
   * It is filled once.
   */
  private static final HashSet<String> ALL_FONTS = new HashSet<String>();
  /**
   * Also serves as the initialized flag: null until initializeFonts runs, then the fallback family
   * for every failed lookup.
   */
  private static String _defaultFont;

  /**
   * Declared after the font tables: reading UiConstants here may initialize it, and it creates its
   * fonts through this class.
   */
  public static final Color COLOR_TEXT_PRIMARY = UiConstants.COLOR_TEXT_PRIMARY;
  public static final Color COLOR_TEXT_SECONDARY = UiConstants.COLOR_TEXT_SECONDARY;
  public static final Color COLOR_BACKGROUND = UiConstants.COLOR_BACKGROUND;

  private static synchronized void initializeFonts() {
    // Set before the lookups below, because getValidFontName falls back to _defaultFont when no
    // alternative is installed.
    _defaultFont = "Lucida Grande";

    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

    // Load fonts in the resources/fonts directory.
    loadCustomFonts(ge);

    // Queried only after loadCustomFonts, so the bundled families are in ALL_FONTS and can match
    // by name.
    String[] fonts = ge.getAvailableFontFamilyNames();
    ALL_FONTS.addAll(Arrays.asList(fonts));
    FONTS_MAP.put("Lucida Grande", getValidFontName("Lucida Grande", UiConstants.LUCIDA_ALTS));
    FONTS_MAP.put("Menlo", getValidFontName("Menlo", UiConstants.MENLO_ALTS));
  }

  private static void loadCustomFonts(GraphicsEnvironment ge) {
    String[] fontsToLoad = new String[] {
      "Roboto-Bold.ttf",
      "Roboto-BoldItalic.ttf",
      "Roboto-Italic.ttf",
      "Roboto-Light.ttf",
      "Roboto-Regular.ttf",
      "Roboto-Thin.ttf",
      "RobotoMono-Bold.ttf",
      "RobotoMono-BoldItalic.ttf",
      "RobotoMono-Italic.ttf",
      "RobotoMono-Regular.ttf"
    };

    // Each file is loaded on its own; loadFont logs a failure, and the remaining files still load.
    for (String font : fontsToLoad) {
      loadFont(font, ge);
    }
  }

  private static void loadFont(String fileName, GraphicsEnvironment env) {
    InputStream fontStream = null;
    try {
      fontStream = Resources.getResourceProvider().getResourceStream("fonts/" + fileName);
      Font font = Font.createFont(Font.TRUETYPE_FONT, fontStream);
      // Returns false when a font with the same name is already available, which is logged as a
      // failure.
      boolean registered = env.registerFont(font);
      if (registered) {
        DeveloperTools.logD("Loaded font " + fileName);
      } else {
        DeveloperTools.logE("Could not load font " + fileName, null);
      }
    } catch(Exception e) {
      // Any exception is logged and swallowed, so one bad file never stops font initialization.
      DeveloperTools.logE("Exception loading font " + fileName, e);
    } finally {
      // closeQuietly ignores null, which covers a failure before the stream was assigned.
      IOUtils.closeQuietly(fontStream);
    }
  }

  /**
   * Alternatives are tried in array order and the first installed one wins. If none is installed,
   * the result is _defaultFont. Only substitutions are logged.
   */
  private static String getValidFontName(String desiredFont, String[] alts) {
    if (ALL_FONTS.contains(desiredFont)) {
      return desiredFont;
    }
    String font = _defaultFont;
    for (String alt : alts) {
      if (ALL_FONTS.contains(alt)) {
        font = alt;
        break;
      }
    }
    DeveloperTools.logD("Font substitution: " + desiredFont + " -> " + font);
    return font;
  }

  /**
   * Lookup order is an exact installed name, then the mapped substitute, then the default with a
   * warning. Note that height becomes the point size, and Font takes style before size.
   */
  public static Font createFont(String name, int height, int style) {
    if (_defaultFont == null) {
      initializeFonts();
    }
    String safeName;
    if (ALL_FONTS.contains(name)) {
      safeName = name;
    } else if (FONTS_MAP.containsKey(name)) {
      safeName = FONTS_MAP.get(name);
    } else {
      DeveloperTools.logW("Unknown font: " + name, null);
      safeName = _defaultFont;
    }
    return new Font(safeName, style, height);
  }

  public static Font createSystemFont(int height, int style) {
    if (_defaultFont == null) {
      initializeFonts();
    }
    // If the default family itself is not installed, createFont resolves it through FONTS_MAP to
    // its chosen substitute.
    return createFont(_defaultFont, height, style);
  }

  /**
   * Starts a new thread per call. After the delay the task is queued on the event dispatch thread,
   * so it runs there and never on the sleeping thread.
   */
  public static void delayAsyncExec(final long delayMs, final Runnable task) {
    Thread delayedThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(delayMs);
        } catch (InterruptedException e) {
          // Restores the interrupt status and drops the task, so an interrupted delay never runs
          // it.
          Thread.currentThread().interrupt();
          return;
        }
        SwingUtilities.invokeLater(task);
      }
    }, "Crashlytics Delayed Task");
    delayedThread.start();
  }

  public static void openUrlInBrowser(URI uri) throws IOException {
    Desktop.getDesktop().browse(uri);
  }

  /**
   * Catches URISyntaxException for a malformed string as well as any browse failure, then logs and
   * returns false instead of throwing.
   */
  public static boolean safeOpenUrlInBrowser(String url) {
    try {
      openUrlInBrowser(new URI(url));
      return true;
    } catch (Exception e) {
      DeveloperTools.logE("Failed to open URL in browser: " + url, e);
      return false;
    }
  }

  private static final String HTML_FORMAT = "<html><body align=\"%s\">%s</body></html>";
  public static String toHtml(String s, String alignment) {
    // Only "\n" is replaced. For example, toHtml("a\nb", "center") gives <html><body
    // align="center">a<br>b</body></html>.
    return String.format(HTML_FORMAT, alignment, s.replaceAll("\n", "<br>"));
  }

  /**
   * Draws image at the given size with the given opacity (0 to 1). A width or height of 0 or less
   * keeps the aspect ratio from the other one.
   */
  public static BufferedImage getScaledImage(BufferedImage image, int width, int height, float alpha) {
    // With width 0 on a 200x100 image and height 50, width = 200*50/100 = 100; the integer
    // division truncates. If both are 0 or less, the size stays non-positive and BufferedImage
    // throws IllegalArgumentException.
    if (width <= 0) {
      width = image.getWidth() * height / image.getHeight();
    } else if (height <= 0) {
      height = image.getHeight() * width / image.getWidth();
    }
    // ARGB keeps an alpha channel, so the opacity applied below survives in the result.
    BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = scaled.createGraphics();
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    // SRC_OVER with an extra alpha multiplies each source pixel's alpha by alpha when drawing onto
    // the transparent canvas.
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
    g2.drawImage(image, 0, 0, width, height, null);
    g2.dispose();
    return scaled;
  }

  /**
   * alpha is 0 to 255. Color throws IllegalArgumentException outside that range.
   */
  public static Color alphaColor(Color c, int alpha) {
    return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
  }

  public static int centerWithin(int componentSize, int itemSize) {
    // For a container of 100 and an item of 30, the result is 35. An item larger than the
    // container gives a negative offset.
    return (componentSize - itemSize) / 2;
  }

  public static Point pointForCenteringWithin(int componentWidth, int componentHeight, int itemWidth, int itemHeight) {
    return new Point(centerWithin(componentWidth, itemWidth), centerWithin(componentHeight, itemHeight));
  }

  /**
   * Runs on a new thread per call. The format is the file extension, so "out.png" writes PNG. Only
   * an IOException is caught and logged.
   */
  public static void asyncWriteImage(final BufferedImage img, final String filePath) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          String format = FilenameUtils.getExtension(filePath);
          ImageIO.write(img, format, new File(filePath));
        } catch (IOException e) {
          DeveloperTools.logE("Failed to write image to " + filePath, e);
        }
      }
    }, "Async Image Writer").start();
  }

  public static String pluralize(int count, String singular, String plural) {
    // Only exactly 1 takes the singular; 0 and negative counts take the plural.
    return count == 1 ? singular : plural;
  }

  public static void sendToClipboard(String contents) {
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    // A null owner means no callback when another application takes the clipboard.
    clipboard.setContents(new StringSelection(contents), null);
  }

  public static JButton createFlatButton(String text) {
    FlatButton button = new FlatButton();
    button.setFont(UiConstants.KIT_STATUS_BUTTON_FONT);
    button.setText(text);
    // Keeps the width the button computed for its text and font, and fixes the height at 29.
    button.setPreferredSize(new Dimension(button.getPreferredSize().width, 29));
    return button;
  }

  public static JLabel createPlaintextLabel(String textOrHtml) {
    JLabel label = new JLabel();
    // With "html.disable" set, text starting with <html> is shown literally instead of being
    // rendered.
    label.putClientProperty("html.disable", Boolean.TRUE);
    label.setText(textOrHtml);
    return label;
  }

  public static boolean osSupportsTransparency() {
    // Translucency is reported as unsupported on Unix-like systems, whatever AWTUtilities says.
    try {
      // A ClassNotFoundException from this probe lands in the catch and reports false.
      Class.forName("com.sun.awt.AWTUtilities");
      // && short-circuits, so AWTUtilities is queried only when the OS name passes the check.
      return osSupportsTransparency(System.getProperty("os.name")) && AWTUtilities.isTranslucencySupported(AWTUtilities.Translucency.PERPIXEL_TRANSLUCENT);
    } catch (Exception ex) {
      return false;
    }
  }

  private static boolean osSupportsTransparency(String osName) {
    // Case-sensitive substring tests: "Linux" contains "nux" and gives false, and a null name also
    // gives false.
    return osName != null && !osName.contains("nix") && !osName.contains("nux") && !osName.contains("aix");
  }

}
