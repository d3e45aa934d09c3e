/*
 * Builds a full page that shows release notes as HTML, with an OK button and a button that moves
 * to a licenses page. The constructor reads the HTML from the staged release notes and falls back
 * to the built-in copy, or to an empty text, if reading fails. It then lays out the title, a
 * scrolling read-only HTML pane and the buttons. OK and Back both clear the staged update, move to
 * the next page with a cross-fade and dispose this page.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.PageButton;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.StageableReleaseNotes;
import com.crashlytics.tools.utils.FileUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class ReleaseNotesPage extends AppPage {
  public static final String ID = "ReleaseNotes";

  private static final ImageIcon IMG_SDK_BACKWARD = Resources.createIcon("resources/images/image.backward-compatible.png");
  private static final int BORDER_SIZE = 2;
  /**
   * Read as ARGB because the Color constructor below is given hasalpha true, so the top byte is
   * the alpha value.
   */
  private static final int BORDER_COLOR = 0x08FFFFFF;

  private final AppPageProvider _nextPageProvider;
  private final StageableReleaseNotes _releaseNotes;

  /**
   * Create an instance of release notes full page
   *
   * @param shell                window hosting this page
   * @param nextPageProvider     provides next page in the flow
   * @param releaseNotes         provided release notes
   * @param licensesPageProvider provided for third party credits
   */
  public ReleaseNotesPage(final AppWindow shell,
                          final AppPageProvider nextPageProvider,
                          final StageableReleaseNotes releaseNotes,
                          final AppPageProvider licensesPageProvider) {
    super(shell, ID, EnumSet.of(PageConfig.OK_BUTTON, PageConfig.SMALL_RIBBON));
    _nextPageProvider = nextPageProvider;
    _releaseNotes = releaseNotes;


    // Extract release notes.
    String html;
    // Kept outside the try so that both the fallback path and the finally block can close
    // whichever stream is open at the time.
    InputStream is = null;
    try {
      is = _releaseNotes.getInput();
      // Any exception here, not only an IOException, switches to the built-in notes.
      html = FileUtils.streamToString(is);
    } catch (Exception e) {
      try {
        DeveloperTools.logW("Could not open updated release notes, using built in release notes", e);
        // The first stream is closed before is is reassigned, because after that the finally block
        // only sees the fallback stream.
        if (is != null) {
          try {
            is.close();
          } catch (IOException closeEx) {
            DeveloperTools.logW("Exception while closing release notes:", closeEx);
          }
        }
        is = Resources.getResourceProvider().getResourceStream(_releaseNotes.getBuiltInPath());
        html = FileUtils.streamToString(is);
      } catch (IOException ioe) {
        DeveloperTools.logE("Could not open built in release notes", ioe);
        // If both sources fail, the page still opens, with an empty browser pane.
        html = "";
      }
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException closeEx) {
          DeveloperTools.logW("Exception while closing release notes:", closeEx);
        }
      }
    }


    JLabel sdkBackward = new JLabel(IMG_SDK_BACKWARD);
    sdkBackward.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

    JLabel titleLabel = LayoutUtil.createTitleLabel(TextResource.ReleaseNotesPage_title);

    BrowserPane browser = new BrowserPane();
    browser.setText(html);
    // Moves the caret back to the start after setText so the scroll pane opens at the top of the
    // notes.
    browser.setCaretPosition(0);
    CustomScrollPane browserScroll = new CustomScrollPane(browser);
    browserScroll.setBorder(BorderFactory.createMatteBorder(BORDER_SIZE, 0, BORDER_SIZE, 0, new Color(BORDER_COLOR, true)));

    JPanel contentPanel = LayoutUtil.createTransparentPanel(new BorderLayout());
    contentPanel.add(browserScroll, BorderLayout.CENTER);
    contentPanel.add(sdkBackward, BorderLayout.SOUTH);

    PageButton thirdPartyButton = new PageButton(TextResource.AppPage_licensesButton);
    thirdPartyButton.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent actionEvent) {
        // Uses the default transition handler, unlike onClickBack, which asks for a cross-fade.
        licensesPageProvider.requestTransition(shell, ReleaseNotesPage.this, getTransitionHandler());
      }
    });

    JPanel buttonPanel = LayoutUtil.createTransparentPanel(new BorderLayout());
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 18, 18, 18));
    buttonPanel.add(getOkButton(), BorderLayout.WEST);
    buttonPanel.add(thirdPartyButton, BorderLayout.EAST);

    setLayout(new BorderLayout());
    add(titleLabel, BorderLayout.NORTH);
    add(contentPanel, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);
  }

  public boolean isInterruptable() {
    return true;
  }

  @Override
  protected void onClickOK() {
    // OK and Back share one path, so either button clears the update and leaves the page.
    onClickBack();
  }

  @Override
  protected void onClickBack() {
    try {
      // A failure to clear is only logged; the transition and dispose below still run.
      _releaseNotes.clearUpdate();
    } catch (IOException e) {
      DeveloperTools.logW("Crashlytics could not clear release notes update.", e);
    }
    // Transition first, then dispose, so this page still exists while the provider starts the move
    // away from it.
    _nextPageProvider.requestTransition(getCrashlyticsWindow(), this, getTransitionHandler(getOnClickBackAnimation(), getOnClickBackAnimationDirection()));
    dispose();
  }

  protected AnimationType getOnClickBackAnimation() {
    return AnimationType.CROSS_FADE;
  }

  protected AnimationDirection getOnClickBackAnimationDirection() {
    return AnimationDirection.NORMAL;
  }

  /**
   * Read-only, transparent HTML view whose links open in the system browser.
   */
  private class BrowserPane extends JTextPane implements HyperlinkListener {

    public BrowserPane() {
      setContentType("text/html");
      setEditable(false);
      setOpaque(false);
      setMargin(new Insets(18, 18, 18, 18));
      addHyperlinkListener(this);
      setBackground(UiConstants.COLOR_TRANSPARENT);
    }

    public void hyperlinkUpdate(final HyperlinkEvent event) {

      // Only clicks act; hover events (ENTERED and EXITED) are ignored.
      if (HyperlinkEvent.EventType.ACTIVATED.equals(event.getEventType())) {
        UiUtils.safeOpenUrlInBrowser(event.getURL().toString());
      }
    }
  }
}
