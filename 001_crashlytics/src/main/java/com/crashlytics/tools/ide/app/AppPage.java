package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.PageButton;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.api.GoogleAnalyticsApi;
import com.crashlytics.api.GoogleAnalyticsScreenView;
import com.crashlytics.swing.pageanimation.AppPageMasquerade;
import com.crashlytics.swing.pageanimation.UnsupportedPageAnimationException;
import com.crashlytics.swing.pageanimation.animator.PageAnimator;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.android.DataService;
import com.crashlytics.util.FunctionalUtil;
import com.google.common.base.Optional;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jdesktop.core.animation.timing.TimingTarget;

/**
 * This is a generic superclass used as root class for all pages displayed in
 * the Crashlytics application.  It provides a number of useful methods for
 * children such as navigation buttons, title labels and a ribbon image.
 * <p>
 * It supports animations from one page to the other and can paint snapshots
 * of itself that are used by the animations.  Page changes go through
 * {@link AppWindow}.
 * </p>
 */
public abstract class AppPage extends JPanel {
  private static final long serialVersionUID = 1L;
  protected static final Color COLOR_PRIMARY_TEXT = Color.WHITE;

  /**
   * Color to use as secondary color on pages.
   */
  protected static final Color COLOR_SECONDARY_TEXT = Color.LIGHT_GRAY;

  /**
   * protected Dimension of all small ribbon inserts.
   */
  protected static final Dimension SMALL_RIBBON_DIMENSION = new Dimension(60, 83);

  /**
   * Height of the window tip drawn above the page in transparent mode.
   */
  protected static final int TIP_SIZE = 14;

  /**
   * Small ribbon image used on most pages.
   */
  private static final BufferedImage IMG_RIBBON_SMALL = Resources.createImage("resources/images/image.ribbon-small.png");

  private static final int TITLE_Y_OFFSET = 52;

  /**
   * Horizontal offset of the small ribbon on the page.
   */
  protected static final int SMALL_RIBBON_OFFSET_X = 13;

  /**
   * Location in the horizontal direction of where the small ribbon ends.
   */
  public static final int SMALL_RIBBON_END_X = SMALL_RIBBON_OFFSET_X + SMALL_RIBBON_DIMENSION.width;

  /**
   * Tracks if there is a valid image masquerade.
   */
  private AppPageMasquerade _animationMasquerade;

  /**
   * Offset where the pane top should start in relation to the other children.
   * In transparency mode, the top inset is 14 pixels, in non-transparent it's 0
   */
  private final int _paneTopOffset;

  /**
   * The id of the page.
   */
  private final String _id;

  /**
   * Label displaying the title of the page.
   */
  private JLabel _title;

  /**
   * Label displaying the subtitle of the page.
   */
  private JLabel _subtitle;

  /**
   * Label showing the small ribbon image.
   */
  private final JLabel _smallRibbon;

  /**
   * The following buttons allow navigation of the application.
   */
  private final JButton _next, _back, _okay;
  private final AppWindow _crashShell;
  private final Set<PageConfig> _config;

  private volatile boolean _disableShadow;

  public static enum PageConfig {
    NEXT_BUTTON, BACK_BUTTON, OK_BUTTON, SMALL_RIBBON;
  }

  /**
   * How the window animates to the next page; see {@link AnimationRequest.Builder#pageAnimator}.
   */
  public static enum AnimationType {
    SLIDE, SLIDE_VERTICAL, CROSS_FADE, FLIP, SHAKE
  }

  /**
   * REVERSED plays the animation backwards, as when going back to a previous page.
   */
  public static enum AnimationDirection {
    NORMAL, REVERSED
  }

  private volatile boolean _showFinished = false;
  private volatile PageAnimator _pendingAnimation;
  private volatile FunctionalUtil.Provider<TimingTarget[],UnsupportedPageAnimationException> _pendingAnimationTimingTargetProvider;
  protected DataService _dataService;

  /**
   * Constructor for instances of {@link AppPage}.
   * 
   * @param crashShell - handle to the {@link AppWindow} currently rendering the
   *          application.
   * @param id - ID used to compare identity of pages
   * @param config - {@link EnumSet} of {@link PageConfig} flags toggling different
   *          visual elements in a page.
   */
  public AppPage(AppWindow crashShell, String id, EnumSet<PageConfig> config) {
    // In transparent mode the window tip sits above the page, so the pane starts TIP_SIZE (14)
    // pixels lower; otherwise it starts at 0.
    if (crashShell.isTransparent()) {
      _paneTopOffset = TIP_SIZE;
    } else {
      _paneTopOffset = 0;
    }
    setOpaque(false);
    setLayout(null);
    setVisible(false);
    _id = id;
    _crashShell = crashShell;
    _dataService = _crashShell.getIde().getDataService();

    // Copy of the caller's set, so later changes to that set never alter this page's layout. The
    // set is read-only and a null config throws.
    _config = Collections.unmodifiableSet(EnumSet.copyOf(config));

    setSize(crashShell.getContentWidth(), crashShell.getContentHeight());
    // All three buttons are always created, so their getters never return null. They are only
    // wired to the listener when their PageConfig flag is set; each page places the buttons it
    // uses in its own layout (see LayoutUtil.createPageNavButtonPanel).
    _back = new PageButton("Back");
    _back.setLocation(18, 495);
    if (_config.contains(PageConfig.BACK_BUTTON)) {
      _back.addActionListener(_backNextListener);
    }
    _back.setEnabled(true);

    _next = new PageButton("Next");
    _next.setLocation(221, _back.getLocation().y);
    if (_config.contains(PageConfig.NEXT_BUTTON)) {
      _next.addActionListener(_backNextListener);
    }

    _okay = new PageButton("Okay!");
    // Centres the Okay button in the content width. For example, content width 300 and button
    // width 100 give x = 150 - 50 = 100.
    int center = crashShell.getContentWidth() / 2 - _okay.getWidth() / 2;
    _okay.setLocation(center, _back.getLocation().y);
    if (_config.contains(PageConfig.OK_BUTTON)) {
      _okay.addActionListener(_backNextListener);
    }

    _smallRibbon = new JLabel();
    _smallRibbon.setSize(SMALL_RIBBON_DIMENSION);
    // The ribbon starts one pixel above the pane top, at y = 13 in transparent mode and y = -1
    // otherwise.
    _smallRibbon.setLocation(new Point(SMALL_RIBBON_OFFSET_X, _paneTopOffset - 1));

    if (_config.contains(PageConfig.SMALL_RIBBON)) {
      final ImageIcon ribbonIcon = new ImageIcon(IMG_RIBBON_SMALL);
      _smallRibbon.setIcon(ribbonIcon);
    }

    // Showing the page is what starts an animation posted before the page became visible; see
    // onShow.
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentShown(ComponentEvent event) {
        onShow();
      }

      @Override
      public void componentHidden(ComponentEvent event) {
        onHide();
      }
    });
  }

  public JButton getBackButton() {
	  return _back;
  }
  
  public JButton getNextButton() {
	  return _next;
  }
  
  public JButton getOkButton() {
	  return _okay;
  }
  
  protected void addStaticImage(ImageIcon img, Point location) {
	JLabel l = new JLabel(img);
	l.setBounds(location.x,  location.y,  img.getIconWidth(), img.getIconHeight());
	add(l);
  }
  
  protected AppWindow getCrashlyticsWindow() {
    return _crashShell;
  }

  /**
   * Verifies permutation settings/configurations for the current page.
   * 
   * @param flag - the configuration flag to check.
   * @return - result of checking for an individual flag.
   */
  public boolean hasConfiguration(PageConfig flag) {
    return _config.contains(flag);
  }

  /**
   * Accessor of the shell's {@link DataService} instance.
   * 
   * @return {@link DataService}
   */
  protected DataService getDataService() {
    return _crashShell.getIde().getDataService();
  }

  /**
   * Listener attached to back and continue buttons.  Verifies which
   * button triggered the event.
   */
  private final ActionListener _backNextListener = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Dispatch is by identity of the source button, so each button reaches only its own handler.
      if (e.getSource() == _back) {
        onClickBack();
      } else if (e.getSource() == _okay) {
        onClickOK();
      } else if (e.getSource() == _next) {
        onClickNext();
      }
    }
  };

  protected final void showPage(AppPage newPage,
      AnimationType animationType, AnimationDirection animationDirection) {
    // A null target means this page is shown again.
    if (newPage == null) {
      newPage = this;
    }
    _crashShell.showPage(newPage, animationType, animationDirection);
  }

  /**
   * A handler that shows the page it is given with the default slide.
   */
  public PageTransitionHandler getTransitionHandler() {
    return getTransitionHandler(AnimationType.SLIDE, AnimationDirection.NORMAL);
  }

  /**
   * A handler that shows the page it is given with the given animation.
   */
  public PageTransitionHandler getTransitionHandler(final AnimationType animationType,
      final AnimationDirection animationDirection) {
    return new PageTransitionHandler() {
      @Override
      public void transition(AppPage page) {
        showPage(page, animationType, animationDirection);
      }
    };
  }

  protected void showLoginPage(final AppPage sourcePage) {
    // After logging in, the user comes back to the source page.
    showLoginPage(new AppPageProvider() {
      @Override
      public void requestTransition(AppWindow window, AppPage currentPage, PageTransitionHandler pageHandler) {
        pageHandler.transition(sourcePage);
      }
    });
  }

  protected void showLoginPage(final AppPageProvider nextPageProvider) {
    // Deferred to the event queue, so the page change happens after the current event has
    // finished.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        showPage(
            new LoginPage(_crashShell, nextPageProvider, Optional.<String>absent()),
            AnimationType.FLIP,
            AnimationDirection.NORMAL);
      }
    });
  }

  /**
   * Describes this page to the analytics service; pages add their organization or kit.
   */
  public GoogleAnalyticsScreenView.Builder createScreenViewBuilder() {
    return new GoogleAnalyticsScreenView.Builder(getId());
  }

  protected GoogleAnalyticsApi getGoogleAnalyticsApi() {
    return _crashShell.getIde().getGoogleAnalyticsApi();
  }

  public abstract boolean isInterruptable();

  protected void onClickNext() {
  }

  protected void onClickBack() {
  }

  protected void onClickOK() {
  }

  protected void setNextEnabled(boolean enabled) {
    _next.setEnabled(enabled);
  }

  protected void setBackEnabled(boolean enabled) {
    _back.setEnabled(enabled);
  }

  /**
   * Sets the html text of the label if not null.  If the text is null, then
   * the label will be removed from the page.
   * 
   * @param text - the title text, or null to remove the title.
   */
  protected void setTitleText(String text) {
    // A null text drops the label; the next non-null text creates a new one.
    if (text == null) {
      remove(_title);
      _title = null;
      return;
    }
    if (_title == null) {
      _title = new JLabel(text);
      Font titleFont = UiUtils.createFont("Lucida Grande", 17, Font.BOLD);
      _title.setFont(titleFont);
      _title.setForeground(COLOR_PRIMARY_TEXT);
      add(_title);
    }
    _title.setText(UiUtils.toHtml(text, "right"));
    // The label is sized to its text, then right-aligned 20 pixels from the content's right edge.
    // For example, content width 300 and label width 120 give x = 160.
    _title.setSize(_title.getPreferredSize());
    _title.setLocation(getContentWidth() - _title.getSize().width - 20,
        TITLE_Y_OFFSET);
    _title.invalidate();
  }

  protected void setSubTitleText(String text) {
    // Create the label on first use
    if (_subtitle == null) {
      _subtitle = new JLabel(text, SwingConstants.RIGHT);
      Font subtitleFont = UiUtils.createFont("Lucida Grande", 15, Font.PLAIN);
      _subtitle.setFont(subtitleFont);
      _subtitle.setForeground(COLOR_SECONDARY_TEXT);
      add(_subtitle);
    }
    _subtitle.setText(text);
    _subtitle.setSize(_subtitle.getPreferredSize());
    // The title label must exist here, because the subtitle is placed TITLE_Y_OFFSET below the
    // title's bottom edge.
    _subtitle.setLocation(getContentWidth() - _subtitle.getWidth() - 20,
        _title.getY() + _title.getHeight() + TITLE_Y_OFFSET);
    _subtitle.invalidate();
  }

  /** Overridable method that can be used by children for showing events */
  protected void onShow() {
    DeveloperTools.logD("Page shown: " + getId());
    getGoogleAnalyticsApi().recordScreenView(createScreenViewBuilder().build());
    // The flag is set before postAnimation so that call starts the pending animation instead of
    // storing it again. Only the first show can start it.
    if (!_showFinished && _pendingAnimation != null) {
      _showFinished = true;
      postAnimation(_pendingAnimation, _pendingAnimationTimingTargetProvider);
    } else {
      _showFinished = true;
    }
  };
  
  /** Overridable method that can be used by children for hiding events */
  protected void onHide() {
  };
  
  protected void dispose() {
  }

  /**
   * Obtain the id of this page.
   * 
   * @return id handle.
   */
  public final String getId() {
    return _id;
  }

  @Override
  protected void paintChildren(Graphics g) {
    // While a masquerade is set, the glass pane paints this page's image, so the real children are
    // skipped.
    if (_animationMasquerade == null) {
      super.paintChildren(g);
    }
  }

  @Override
  protected final void paintComponent(Graphics g) {
    // Extras paint on a copy of the graphics, so their state changes never reach the caller's
    // graphics. The copy is always disposed.
    Graphics2D g2 = (Graphics2D) g.create();
    // With a masquerade that does not limit the transform to the children, nothing is painted
    // here; the whole page comes from the masquerade.
    if (_animationMasquerade == null
        || _animationMasquerade.getTransformChildrenOnly()) {
      // The background behind the page is painted by its FabricBackgroundPanel.
      // Paint normal by the page itself
      super.paintComponent(g);

      // Paint extras by page
      paintComponentExtras(g2);
    }
    g2.dispose();
  }

  protected final void paintBackground(Graphics2D g2) {
    // In transparent mode the background starts TIP_SIZE pixels down, leaving room for the tip
    // drawn at the window's tip offset.
    if (_crashShell.isTransparent()) {
      // Paint the background below the tip, then the window tip
      if (_disableShadow) {
        g2.drawImage(AppWindow.APP_BACKGROUND_NO_SHADOW, 0, TIP_SIZE, null);
      } else {
        g2.drawImage(AppWindow.APP_BACKGROUND, 0, TIP_SIZE, null);
      }
      g2.drawImage(AppWindow.APP_TIP, _crashShell.getTipXOffset(), 0, null);
    } else {
      g2.drawImage(AppWindow.BACKGROUND_FULL_LONG, 0, 0, null);
    }
  }

  protected void paintComponentExtras(Graphics g) {
  };

  public BufferedImage getSnapshot() {
    return getSnapshot(false);
  }

  /**
   * Returns a snapshot of the entire page as currently rendered.
   * @param disableShadow - whether to paint the background without shadow.
   * @return - {@link BufferedImage}
   */
  public BufferedImage getSnapshot(boolean disableShadow) {
    // The masquerade is cleared for the duration of the paint so paint() renders background and
    // children. It is restored afterwards, and the shadow flag is reset to false.
    AppPageMasquerade temp = _animationMasquerade;
    _animationMasquerade = null;
    _disableShadow = disableShadow;
    BufferedImage image = new BufferedImage(getWidth(), getHeight(),
        BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = image.createGraphics();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    paint(g2);
    g2.dispose();
    _disableShadow = false;
    _animationMasquerade = temp;
    return image;
  }

  /**
   * Returns a snapshot of the children panes, used for fancy animations.
   */
  public BufferedImage getSnapshotChildrenOnly() {
    AppPageMasquerade temp = _animationMasquerade;
    _animationMasquerade = null;
    BufferedImage image = new BufferedImage(getWidth(), getHeight(),
        BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = image.createGraphics();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    // Calls the superclass directly, bypassing this class's override, so children are painted even
    // though a masquerade may have been set before this call.
    super.paintChildren(g2);
    g2.dispose();
    _animationMasquerade = temp;
    return image;
  }

  /**
   * Paints the page through the glass pane using the given masquerade while
   * an animation runs.
   */
  public void repaintUsingPaintTranformer(AppPageMasquerade masquerade) {
    // While animating, the content pane is hidden and the glass pane draws the page through the
    // masquerade. Making the glass pane visible paints it; if it is already visible, a repaint is
    // requested instead.
    _animationMasquerade = masquerade;
    AppGlassPane glassPane = getGlassPane();
    getGlassPane().setAppPageMasquerade(masquerade);
    _crashShell.getDialog().getContentPane().setVisible(false);
    if (!glassPane.isVisible()) {
      getGlassPane().setVisible(true);
    } else {
      glassPane.repaint();
    }
  }

  /**
   * Removes the main transform for all further painting sessions, so the
   * normal painting functions are restored.
   */
  public void disablePaintTransformedImage() {
    _animationMasquerade = null;

    // Show the content pane again and hide the glass pane used during the
    // animation.
    AppGlassPane glassPane = getGlassPane();
    // The content pane and glass pane are only swapped back if the glass pane is still showing, so
    // a repeated call only clears the masquerade field.
    if (glassPane.isVisible()) {
      _crashShell.getDialog().getContentPane().setVisible(true);
      getGlassPane().setVisible(false);
      getGlassPane().clearAppPageMasquerade();
    }
  }

  public int getContentWidth() {
    return _crashShell.getContentWidth();
  }

  public int getContentHeight() {
    return _crashShell.getContentHeight();
  }

  public AppGlassPane getGlassPane() {
    return ((AppGlassPane) _crashShell.getDialog().getGlassPane());
  }

  /**
   * Starts the animation, or keeps it pending until the page has been shown.
   * 
   * @param animation
   */
  public void postAnimation(PageAnimator animation,
      FunctionalUtil.Provider<TimingTarget[],UnsupportedPageAnimationException> timingTargetProvider) {
    // Before the page has been shown, the animation is stored and started by onShow. A later call
    // before showing replaces the stored one.
    if (_showFinished) {
      animation.startOrDelayAnimator(timingTargetProvider);
      _pendingAnimation = null;
      _pendingAnimationTimingTargetProvider = null;
    } else {
      _pendingAnimation = animation;
      _pendingAnimationTimingTargetProvider = timingTargetProvider;
    }
  }
}
