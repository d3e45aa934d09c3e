package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.AnchorComponent;
import com.crashlytics.swing.FabricBackgroundPanel;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.ReleaseNotesManager;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.ide.controller.AppPageController;
import com.google.common.base.Optional;
import com.sun.awt.AWTUtilities;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingSource;
import org.jdesktop.swing.animation.timing.sources.SwingTimerTimingSource;

/**
 * Holds the Crashlytics pages: {@link #getAppPane()} is the pane the IDE's tool window shows, in
 * which pages change through an {@link AnimationPanel}; {@link #getDialog()} is the undecorated
 * window that can show the same pane as a popup.
 */
public class AppWindow {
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
  private boolean _visible;
  private TimingSource _timingSource;
  private final JDialog _dialog = new JDialog();
  private final AppPageController _controller;
  private final AnimationPanel _animationPanel;
  private final AnchorComponent _appPane;

  /**
   * Whether the user comes from the older plugin and first sees the migration page.
   */
  public enum MigrationState {
    MIGRATION_NEEDED, NO_MIGRATION_NEEDED;

    public static MigrationState needsMigration(boolean isMigratedUser) {
      return isMigratedUser ? MIGRATION_NEEDED : NO_MIGRATION_NEEDED;
    }
  }

  public AppWindow(AndroidIde ide, ReleaseNotesManager releaseNotesManager, MigrationState migrationState) {
    _ide = ide;
    _releaseNotesManager = releaseNotesManager;
    _controller = new AppPageController(this, ide);
    initWindow();
    // The controller picks the first page: the migration page for migrated users, else power on.
    _currentPage = _controller.onPluginInitialized(MigrationState.MIGRATION_NEEDED.equals(migrationState));
    _animationPanel = new AnimationPanel(new FabricBackgroundPanel(_currentPage));
    // The pane asks for the popup's size; every page fits it.
    _animationPanel.setPreferredSize(new Dimension(APP_BACKGROUND.getWidth(), APP_BACKGROUND.getHeight()));
    _appPane = new AnchorComponent(_animationPanel);
  }

  private void initWindow() {
    _dialog.getRootPane().putClientProperty("Window.shadow", Boolean.FALSE);
    _dialog.setUndecorated(true);
    
    // Determine if the window can support per-pixel translucency (or not).  Unix-like
    // systems never use the translucency window manipulations.
    _transparency = false;
    try {
      Class.forName("com.sun.awt.AWTUtilities");
      if (!supportsTransparency(OS) || !AWTUtilities.isTranslucencySupported(AWTUtilities.Translucency.PERPIXEL_TRANSLUCENT)) {
        throw new UnsupportedOperationException("Translucency Unsupported");
      }
      AWTUtilities.setWindowOpaque(_dialog, false);
      _transparency = true;
    } catch (Exception e) { // Class was not found or translucency is unsupported
      _transparency = false;
    }

    // The shell should be taller if transparency support is enabled to display the 3D "flip" transition
    if (_transparency) {
      // Room is left for the 3D flip. With a 14-pixel-tall tip and a 500-pixel background, the
      // window is 544 pixels tall.
      _dialog.setSize(APP_BACKGROUND.getWidth(), APP_TIP.getHeight() + APP_BACKGROUND.getHeight() + EXTRA_HEIGHT_FOR_FLIP_TRANSITION);
    } else {
      _dialog.setSize(APP_BACKGROUND.getWidth(), APP_TIP.getHeight() + APP_BACKGROUND_NO_SHADOW.getHeight());
    }
    // Centres the tip under the background. With a 400-pixel background and a 28-pixel tip, this
    // gives 186. It is recomputed whenever the window is anchored.
    _tipXLoc = APP_BACKGROUND.getWidth() / 2 - APP_TIP.getWidth() / 2;
    _dialog.setGlassPane(new AppGlassPane(this));
    // The default timing source is installed before the first page is shown, so any animator
    // created by a page or the AnimationPanel uses the Swing timer.
    _timingSource = new SwingTimerTimingSource();
    org.jdesktop.core.animation.timing.Animator.setDefaultTimingSource(_timingSource);
    _timingSource.init();

    // On macOS this stops the window from being dragged by its background.
    _dialog.getRootPane().putClientProperty("apple.awt.draggableWindowBackground", Boolean.FALSE);
  }
  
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
   * Logs the user out and shows the login page; after logging in again, the flow restarts at kit
   * selection. Called on Ctrl+L while the tool window is shown.
   */
  public void forceLogout() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Log out
        DeveloperTools.getWebApi().logout();
        forceChangePage(new LoginPage(AppWindow.this, _controller.onRelogin(), Optional.<String>absent()));
      }
    });
  }

  /**
   * Expects a current page. The old page is disposed only after it has handed over to the new one.
   */
  private void forceChangePage(AppPage newPage) {
    AppPage previousPage = _currentPage;
    previousPage.showPage(newPage, AppPage.AnimationType.CROSS_FADE, AppPage.AnimationDirection.NORMAL);
    previousPage.dispose();
  }

  public void show() {
    setVisible(true);
  }

  /**
   * Hides the popup dialog too, if it was shown.
   */
  public void hide() {
    _dialog.setVisible(false);
    setVisible(false);
  }

  /**
   * Acts only when visibility actually changes, so repeated calls don't fire onShow or onHide
   * twice. On show, pending release notes replace the current page unless it is already the
   * release notes page; its OK button returns to the page that was shown.
   */
  private void setVisible(boolean visible) {
    if (visible != _visible) {
      _visible = visible;
      if (_currentPage != null) {
        if (visible) {
          if (!_releaseNotesManager.hasReleaseNotesUpdate() || (_currentPage instanceof ReleaseNotesPage)) {
            _currentPage.onShow();
          } else {
            final AppPage returnPage = _currentPage;
            AppPageProvider returnPageProvider = new AppPageProvider() {
              @Override
              public void requestTransition(AppWindow window, AppPage currentPage, PageTransitionHandler pageHandler) {
                pageHandler.transition(returnPage);
              }
            };
            showPage(new ReleaseNotesPage(this, returnPageProvider, _releaseNotesManager.getKitAndPluginReleaseNotes(),
                _controller.getLicensesPageProvider()), AppPage.AnimationType.CROSS_FADE, AppPage.AnimationDirection.NORMAL);
          }
        } else {
          _currentPage.onHide();
        }
      }
    }
  }

  /**
   * Animates from the current page to the given one. The page left behind is hidden, so it stops
   * its work (onHide), once the animation has ended; showing the current page again does nothing.
   */
  void showPage(final AppPage page, AppPage.AnimationType type, AppPage.AnimationDirection direction) {
    final AppPage previousPage = _currentPage;
    if (page == previousPage) {
      return;
    }
    pageChanged(page);
    _animationPanel.performTransition(
        new AnimationRequest.Builder(new FabricBackgroundPanel(page)).pageAnimator(type, direction).build(),
        new AnimationAdapter() {
          @Override
          public void onAnimationEnded() {
            if (previousPage != null && previousPage != _currentPage) {
              previousPage.setVisible(false);
            }
          }
        });
  }

  /**
   * Shows the install flow for a kit, as asked by an install intent from the web.
   */
  public void installKit(Kit kit) {
    _controller.onInstallIntentDetected(
        _currentPage.getTransitionHandler(AppPage.AnimationType.CROSS_FADE, AppPage.AnimationDirection.NORMAL), kit);
  }

  public AnchorComponent getAppPane() {
    return _appPane;
  }

  public AppPageController getController() {
    return _controller;
  }

  public JDialog getDialog() {
    return _dialog;
  }

  /**
   * Shows the pages in the popup dialog, above the given window.
   */
  public void showDialogWithParent(Window parent) {
    _dialog.setContentPane(_appPane);
    _dialog.setLocationRelativeTo(parent);
    _dialog.setVisible(true);
    show();
  }

  public void addWindowFocusListener(WindowFocusListener listener) {
    _dialog.addWindowFocusListener(listener);
  }

  public void removeWindowFocusListener(WindowFocusListener listener) {
    _dialog.removeWindowFocusListener(listener);
  }

  /**
   * Returns the chosen file, or null when the chooser was cancelled.
   */
  public File selectFile(String title, FileFilter filter, Optional<String> initialPath) {
    return _ide.selectFile(_appPane, title, filter, initialPath);
  }

  /**
   * Returns the chosen directory, or null when the chooser was cancelled.
   */
  public File selectDirectory(String title, Optional<String> initialDirectory) {
    return _ide.selectDirectory(_appPane, title, initialDirectory);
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
  public void dispose() {
    if (_currentPage != null) {
      _currentPage.setVisible(false);
      _currentPage.dispose();
    }
    // Kept while it is still the default that other windows' animators are built on.
    if (Animator.getDefaultTimingSource() != _timingSource) {
      _timingSource.dispose();
    }
    _dialog.dispose();
  }

  /**
   * Centres the window on the anchor, keeps it inside the primary screen's width, then places the
   * tip under the anchor. With a 400-pixel window, anchor x 1000 and a 1920 screen: x = 800, tip =
   * 200 - 14 = 186.
   */
  public void setShellAnchorLocation(Point anchor) {
    int tipWidth = APP_TIP.getWidth();
    int windowWidth = APP_BACKGROUND.getWidth();
    int maxOffsetLeft = AppPage.SMALL_RIBBON_END_X + 3;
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
    _dialog.setLocation(x, anchor.y);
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
    if (_visible) return false;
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
  
  public AppPage getCurrentPage() {
    return _currentPage;
  }
  
  public int getContentWidth() {
    return _dialog.getWidth();
  }

  public int getContentHeight() {
    // When transparent, the flip room and drop shadow are excluded. A 544-pixel window gives 544 -
    // 30 - 18 = 496.
    return isTransparent() ? _dialog.getHeight() - EXTRA_HEIGHT_FOR_FLIP_TRANSITION - DROP_SHADOW_HEIGHT : _dialog.getHeight();
  }
}
