package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.pageanimation.PageAnimationStrategy;
import com.crashlytics.swing.pageanimation.PageAnimationStrategyFactory;
import com.crashlytics.swing.pageanimation.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.ReleaseNotesManager;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.sun.awt.AWTUtilities;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingSource;
import org.jdesktop.swing.animation.timing.sources.SwingTimerTimingSource;

/**
 * Provides a Window that contains Crashlytics-specific content.
 */
public class AppWindow extends JDialog {
  private ReleaseNotesManager _releaseNotesManager;

  /**
   * Compared against "nix" and "nux" by supportsTransparency to decide whether per-pixel
   * translucency is attempted.
   */
  public static final String OS = System.getProperty("os.name");
  public static final BufferedImage APP_BACKGROUND =
      Resources.createImage("resources/Backgrounds/background.full.png");
  static final BufferedImage APP_BACKGROUND_NO_SHADOW =
      Resources.createImage("resources/Backgrounds/background.full.noshadow.png");
  static final BufferedImage BACKGROUND_FULL_LONG =
      Resources.createImage("resources/Backgrounds/background.full.long.png");
  public static final BufferedImage APP_TIP =
      Resources.createImage("resources/Backgrounds/background.tip.png");
  public static final int TIP_SIZE = 14;
  public static final int EXTRA_HEIGHT_FOR_FLIP_TRANSITION = 30; // for 3D effect
  public static final int DROP_SHADOW_HEIGHT = 18;

  private final AndroidIde _ide;
  private AppPage _currentPage;
  private int _tipXLoc;
  
  private boolean _transparency;
  private PageAnimationStrategy _animationStrategy;

  public AppWindow(java.awt.Window parent, AndroidIde ide, ReleaseNotesManager releaseNotesManager) {
    super(parent);
    _ide = ide;
    _releaseNotesManager = releaseNotesManager;
    initWindow();
  }

  public AppWindow(AndroidIde ide, ReleaseNotesManager releaseNotesManager) {
    _ide = ide;
    _releaseNotesManager = releaseNotesManager;
    initWindow();
  }

  private void initWindow() {
    getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);
    setUndecorated(true);
    
    // Determine if the window can support per-pixel translucency (or not).  Unix-like
    // systems never use the translucency window manipulations.
    _transparency = false;
    try {
      Class.forName("com.sun.awt.AWTUtilities");
      if (!supportsTransparency(OS) || !AWTUtilities.isTranslucencySupported(AWTUtilities.Translucency.PERPIXEL_TRANSLUCENT)) {
        throw new UnsupportedOperationException("Translucency Unsupported");
      }
      AWTUtilities.setWindowOpaque(this, false);
      _transparency = true;
    } catch (Exception e) { // Class was not found or translucency is unsupported
      _transparency = false;
    }
    // Use the animation strategy based on whether transparency is supported
    // to ensure the animations don't look "choppy" (or turned off)
    _animationStrategy = PageAnimationStrategyFactory.create(_transparency);
    
    // The shell should be taller if transparency support is enabled to display the 3D "flip" transition
    if (_transparency) {
      // Room is left for the 3D flip. With a 14-pixel-tall tip and a 500-pixel background, the
      // window is 544 pixels tall.
      setSize(APP_BACKGROUND.getWidth(), APP_TIP.getHeight() + APP_BACKGROUND.getHeight() + EXTRA_HEIGHT_FOR_FLIP_TRANSITION);
    } else {
      setSize(APP_BACKGROUND.getWidth(), APP_TIP.getHeight() + APP_BACKGROUND_NO_SHADOW.getHeight());
    }
    // Centres the tip under the background. With a 400-pixel background and a 28-pixel tip, this
    // gives 186. It is recomputed whenever the window is anchored.
    _tipXLoc = APP_BACKGROUND.getWidth() / 2 - APP_TIP.getWidth() / 2;
    setGlassPane(new AppGlassPane(this));
    // The default timing source is installed before the first page is shown, so any animator
    // created by a page uses the Swing timer.
    TimingSource timingSource = new SwingTimerTimingSource();
    org.jdesktop.core.animation.timing.Animator.setDefaultTimingSource(timingSource);
    timingSource.init();

    // On macOS this stops the window from being dragged by its background.
    getRootPane().putClientProperty("apple.awt.draggableWindowBackground", Boolean.FALSE);
    
    // This field is assigned by its initializer before the constructor body runs, so it is already
    // set when the constructor calls initWindow.
    AppPage firstPage = _firstPageProvider.getPage(this, null);
    firstPage.showPage(firstPage, PageAnimator.Type.NONE, PageAnimator.Direction.NORMAL);
    
    initLogoutHotkey();
  }

  /**
   * Returns a new PowerOnPage on every call and hands the page this provider, so the page can
   * produce another first page.
   */
  private final AppPageProvider _firstPageProvider = new AppPageProvider() {
    public AppPage getPage(AppWindow shell, AppPage currentPage) {
      return new PowerOnPage(shell, _firstPageProvider);
    }
  };
  
  /**
   * A null name counts as unsupported. Matching is case-sensitive.
   */
  private boolean supportsTransparency(String osName) {
    return osName != null &&
           osName.indexOf("nix") < 0 &&
           osName.indexOf("nux") < 0 &&
           osName.indexOf("aix") <= 0;
  }
  
  /**
   * The dispatcher is registered on the global focus manager, so Ctrl+L is caught in every window
   * of the process, not only this one. Returning true consumes the key event. Only the key press
   * matches; typed and release events give different key strokes.
   */
  private void initLogoutHotkey() {
    final KeyStroke ctrlLKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK);
    KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    kfm.addKeyEventDispatcher(new KeyEventDispatcher() {
      public boolean dispatchKeyEvent(final KeyEvent e) {
        KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(e); 
        if (ctrlLKeyStroke.equals(keyStroke)) {
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              // Go to the project select page
              forceChangePage(new ProjectSelectionPage(AppWindow.this, null));
              // Log out
              DeveloperTools.getWebApi().logout();
            }
          });
          return true;
        }
        return false;
      }
    });
  }
  
  /**
   * Expects a current page. The old page is disposed only after it has handed over to the new one.
   */
  private void forceChangePage(AppPage newPage) {
    AppPage previousPage = _currentPage;
    previousPage.showPage(newPage, PageAnimator.Type.CROSS_FADE, PageAnimator.Direction.NORMAL);
    previousPage.dispose();
  }

  /**
   * Acts only when visibility actually changes, so repeated calls don't fire onShow or onHide
   * twice. On show, pending release notes replace the current page unless it is already the
   * release notes page.
   */
  @Override
  public void setVisible(boolean visible) {
    if (visible != isVisible()) {
      super.setVisible(visible);
      if (_currentPage != null) {
        if (visible) {
          if (!_releaseNotesManager.hasReleaseNotesUpdate() || (_currentPage instanceof ReleaseNotesPage)) {
            _currentPage.onShow();
          } else {
            _currentPage.showPage(new ReleaseNotesPage(_currentPage, _ide.getReleaseNotesManager(), true), PageAnimator.Type.NONE,
                PageAnimator.Direction.NORMAL);
          }
        } else {
          _currentPage.onHide();
        }
      }
    }
  }

  /**
   * Called with the page that has just become current.
   */
  public void pageChanged(AppPage page) {
    _currentPage = page;
  }
  
  /**
   * The current page is hidden and disposed before the window itself.
   */
  @Override
  public void dispose() {
    if (_currentPage != null) {
      _currentPage.setVisible(false);
      _currentPage.dispose();
    }
    super.dispose();
  }

  /**
   * Centres the window on the anchor, keeps it inside the primary screen's width, then places the
   * tip under the anchor. With a 400-pixel window, anchor x 1000 and a 1920 screen: x = 800, tip =
   * 200 - 14 = 186.
   */
  public void setShellAnchorLocation(Point anchor) {
    int tipWidth = APP_TIP.getWidth();
    int windowWidth = APP_BACKGROUND.getWidth();
    int maxOffsetLeft = 13 + AppPage.SMALL_RIBBON_DIMENSION.width + 3;
    int maxOffsetRight = (tipWidth / 2) + 1;
    int minX = 0;
    int maxX = (int) Toolkit.getDefaultToolkit().getScreenSize().getWidth();
    
    int x = anchor.x - windowWidth / 2;
    if (anchor.x >= 0 && x <= minX) {
      if (anchor.x < minX + maxOffsetLeft) {
        x += maxOffsetLeft;
      } else {
        x = minX + 1;
      }
    } else if (anchor.x < 0 && x < minX) {
      if (anchor.x < minX + maxOffsetLeft) {
        x += maxOffsetLeft;
      } else {
        x = minX + 1;
      }
    } else if (x + windowWidth > maxX) {
      x = maxX - windowWidth - 1;
      if (x + windowWidth - anchor.x < maxOffsetRight) {
        x += maxOffsetRight;
      }
    } else if (anchor.x <= minX && x + windowWidth > minX) {
      x = minX - windowWidth - 1;
      if (x + windowWidth - anchor.x < maxOffsetRight) {
        x += maxOffsetRight;
      }
    }

    _tipXLoc = (anchor.x - x) - tipWidth / 2;
    super.setLocation(x, anchor.y);
  }

  public int getTipXOffset() {
    return _tipXLoc;
  }

  /**
   * With no page the window can always be interrupted. While visible it never can. Once hidden,
   * only the listed page ids allow it.
   */
  boolean isInterruptable() {
    if (_currentPage == null) return true;
    if (isVisible()) return false;
    return _currentPage.getId().equals("PowerOn") ||
      _currentPage.getId().equals("IssueSelection") ||
      _currentPage.getId().equals("ReleaseNotes") ||
      _currentPage.getId().equals("ProjectSelection");
  }

  public AndroidIde getIde() {
    return _ide;
  }
  
  public boolean isTransparent() {
    return _transparency;
  }
  
  protected void changePage(AppPage first, AppPage second, PageAnimator.Type type, PageAnimator.Direction direction) {
    _animationStrategy.animate(this, first, second, type, direction);
  }
  
  protected void changePage(AppPage first, PageAnimator.Type type, PageAnimator.Direction direction) {
    _animationStrategy.animate(this, first, type, direction);
  }
  
  public AppPage getCurrentPage() {
    return _currentPage;
  }
  
  public int getContentWidth() {
    return this.getWidth();
  }

  public int getContentHeight() {
    // When transparent, the flip room and drop shadow are excluded. A 544-pixel window gives 544 -
    // 30 - 18 = 496.
    return isTransparent() ? this.getHeight() - EXTRA_HEIGHT_FOR_FLIP_TRANSITION - DROP_SHADOW_HEIGHT : this.getHeight();
  }
}
