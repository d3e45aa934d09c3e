/*
 * Renders caller-supplied HTML in a read-only, transparent JTextPane. Each text is wrapped in an
 * html/body element styled with a fixed text colour, Arial and the pane's font size, and plain
 * anchors get the link colour with no underline. setText is overridden so every update passes
 * through the same wrapper, and activated links open in the system browser through UiUtils. The
 * static builders append an optional link and shorten the text to fit a character budget.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.google.common.base.Optional;

import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A read-only, transparent text pane that renders HTML content and opens clicked links in the
 * browser.
 */
public class BrowserPane extends JTextPane implements HyperlinkListener {

  private static final String KIT_LINK_COLOR = "#306a94";
  private static final String KIT_TEXT_COLOR = "#99A9B2";

  private static final String LINK_STYLE = "style=\"color: " + KIT_LINK_COLOR + "; text-decoration: none;\"";
  private static final String ELLIPSIS = "...";

  private final int _fontSize;

  public BrowserPane(final String content, final int fontSize) {
    _fontSize = fontSize;

    setContentType("text/html");
    setHtmlText(content, _fontSize);

    setEditable(false);
    setOpaque(false);
    addHyperlinkListener(this);
    setBackground(UiConstants.COLOR_TRANSPARENT);
  }

  public static BrowserPane buildWithLink(final String content, final String linkText, final Optional<String> link) {
    // Starts with empty content at the secondary font size; setTextWithLink then replaces the text
    // and returns the same pane.
    return new BrowserPane("", UiConstants.FONT_SECONDARY.getSize()).setTextWithLink(content, linkText, link);
  }

  @Override
  public void setText(final String text) {
    // Routes every caller's setText through the HTML wrapper; only setHtmlText reaches the
    // inherited setText directly.
    setHtmlText(text, _fontSize);
  }

  public BrowserPane setTextWithLink(final String content, final String linkText, final Optional<String> link) {
    String htmlLink = "";
    // With no link present the link text is dropped and only the content is shown.
    if(link.isPresent()) {
      htmlLink = String.format("<a " + LINK_STYLE + " href=\"%s\"> %s</a>", link.get(), linkText);
    }
    this.setHtmlText(content + htmlLink, _fontSize);
    return this;
  }

  public static BrowserPane buildLinkWithEllipsis(final String content, final String linkText, Optional<String> link, int max) {
    String displayContent;
    String displayLinkText;
    // Example with max 20: content 10 and link 8 give 18 < 19, so both are kept; content 15 and
    // link 8 give 23, so the link text becomes "..."; content 25 is cut to its first 17 characters
    // and trimmed, with "..." as the link.
    if (content.length() + linkText.length() < max - 1) {
      displayContent = content;
      displayLinkText = linkText;
    } else if (content.length() < max) {
      displayContent = content;
      displayLinkText = ELLIPSIS;
    } else {
      displayContent = content.substring(0, max - 3).trim();
      displayLinkText = ELLIPSIS;
    }
    return BrowserPane.buildWithLink(displayContent, displayLinkText, link);
  }

  @Override
  public void hyperlinkUpdate(final HyperlinkEvent event) {
    // Only clicks (ACTIVATED) open the browser; hover enter and exit events are ignored.
    if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      UiUtils.safeOpenUrlInBrowser(event.getURL().toString());
    }
  }

  private void setHtmlText(final String content, final int fontSize) {
    super.setText("<html><body " + createTextStyle(fontSize) + ">" + styleLinks(content) + "</body></html>");
  }

  private static String styleLinks(String html) {
    // Matches only the literal "<a href"; anchors built by setTextWithLink begin with "<a style"
    // and are not styled a second time.
    return html.replaceAll("<a href", "<a " + LINK_STYLE + " href");
  }

  private String createTextStyle(int fontSize) {
    return String.format("style=\"color: %s; font-family: %s; font-size: %s;\"", KIT_TEXT_COLOR, "Arial", fontSize);
  }
}
