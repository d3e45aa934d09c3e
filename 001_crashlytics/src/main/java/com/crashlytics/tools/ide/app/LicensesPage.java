/*
 * Shows a license text as a read-only, scrollable page with a title above and a back-only
 * navigation bar below. The constructor builds the whole layout, and the nested LicensePane is the
 * transparent plain-text view that holds the text.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.UiConstants;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.util.EnumSet;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;

public class LicensesPage extends BackButtonAppPage {

  public static final String ID = "Licenses";

  // Visual Constants
  private static final int BORDER_SIZE = 2;
  /**
   * Read with alpha enabled, so the top byte 0x08 is the alpha: white at 8 of 255 opacity, a faint
   * line.
   */
  private static final int BORDER_COLOR = 0x08ffffff;

  public LicensesPage(AppPage backPage, String licenseText) {
    super(backPage, ID, EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.SMALL_RIBBON));

    JLabel title = LayoutUtil.createTitleLabel(TextResource.LicensesPage_title);
    JPanel buttonPanel = LayoutUtil.createPageNavButtonPanel(Optional.of(getBackButton()), Optional.absent());

    setLayout(new BorderLayout());
    LicensePane browser = new LicensePane();
    browser.setText(licenseText);
    // Moves the caret to the start so the scroll pane opens on the first line of the text.
    browser.setCaretPosition(0);
    CustomScrollPane browserScroll = new CustomScrollPane(browser);
    // Borders only the top and bottom edges, BORDER_SIZE pixels each, between the text and the
    // title and buttons.
    browserScroll.setBorder(BorderFactory.createMatteBorder(BORDER_SIZE, 0, BORDER_SIZE, 0,
        new Color(BORDER_COLOR, true)));

    add(title, BorderLayout.NORTH);
    add(browserScroll, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);
  }

  public boolean isInterruptable() {
    return true;
  }

  private static class LicensePane extends JTextPane {

    public LicensePane() {
      setContentType("text/plain");
      setEditable(false);
      setOpaque(false);
      setMargin(new Insets(18, 18, 18, 18));
      setBackground(UiConstants.COLOR_TRANSPARENT);
      setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    }
  }
}
