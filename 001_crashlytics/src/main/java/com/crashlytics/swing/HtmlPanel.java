package com.crashlytics.swing;

import com.crashlytics.api.NavigationHandler;
import com.crashlytics.tools.android.DeveloperTools;

import cz.vutbr.web.css.CSSFactory;
import cz.vutbr.web.css.Selector;
import cz.vutbr.web.csskit.MatchConditionOnElements;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;

import org.fit.cssbox.layout.Box;
import org.fit.cssbox.layout.ElementBox;
import org.fit.cssbox.layout.Viewport;
import org.fit.cssbox.swingbox.BrowserPane;
import org.fit.cssbox.swingbox.SwingBoxDocument;
import org.fit.cssbox.swingbox.SwingBoxEditorKit;
import org.fit.net.DataURLHandler;
import org.w3c.dom.Element;

/**
 * Shows an HTML string in a SwingBox BrowserPane inside a scroll pane, restyles links while the
 * mouse is over them, and passes clicked links to the NavigationHandler.
 */
public class HtmlPanel extends JPanel {

  public static final String DATA_PROTOCOL = "data";
  private final BrowserPane _swingboxBrowserPane;

  private final JScrollPane _internalScrollView;
  private final TopShadowPainter _shadowPainter;
  private NavigationHandler _navigationHandler;

  public HtmlPanel() {
    this(null);
  }

  public HtmlPanel(TopShadowPainter shadowPainter) {
    _shadowPainter = shadowPainter;

    _swingboxBrowserPane = new BrowserPane() {
      @Override
      public boolean getScrollableTracksViewportWidth() {
        return true;
      }
    };

    DeveloperTools.logD("Starting up the html panel");
    _swingboxBrowserPane.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(final HyperlinkEvent hyperlinkEvent) {
        HyperlinkEvent.EventType eventType = hyperlinkEvent.getEventType();
        if (HyperlinkEvent.EventType.ENTERED.equals(eventType)) {

          //Setup all "active" links to get a "hover" style
          final ElementBox hoveredLink = findHoveredLink(hyperlinkEvent);
          if (null != hoveredLink) {
            //Swap the mouse cursor
            if (isCopyPasteLink(hyperlinkEvent)) {
              _swingboxBrowserPane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            } else {
              _swingboxBrowserPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            //Fire off the CSS manager to allow it setup and "hover" pseudo class styles
            forceHoverStyleOnLinkAndAncestors(hoveredLink);
            //Fire off the SwingBox manager to update the layout box dimensions, so CSS can reapply itself
            forceDocumentFullRerender(_swingboxBrowserPane, hoveredLink);

            _swingboxBrowserPane.activateTooltip(false);
            // Data-scheme links get no tooltip. Other links show their full URL.
            if (isCopyPasteLink(hyperlinkEvent)) {
              _swingboxBrowserPane.setToolTipText("");
            } else {
              _swingboxBrowserPane.setToolTipText(hyperlinkEvent.getURL().toString());
            }
          }
        }
        else if (HyperlinkEvent.EventType.EXITED.equals(eventType)) {
          // Clears the hover condition first so the relayout drops the hover styles. If the event
          // carries no box, the relayout fails inside its catch, and the panel still repaints.
          clearAllPseudoStyles();
          forceDocumentFullRerender(_swingboxBrowserPane, convertToCssBoxBox(hyperlinkEvent));
          _swingboxBrowserPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          _swingboxBrowserPane.setToolTipText("");
        }
        else if (HyperlinkEvent.EventType.ACTIVATED.equals(eventType)) {
          URL linkUrl = hyperlinkEvent.getURL();
          String referenceTarget;
          // A data-scheme link passes on only its fragment, the part after '#'. This is null when
          // the URL has none. Other links pass their whole URL.
          if (isCopyPasteLink(hyperlinkEvent)) {
            referenceTarget = linkUrl.getRef();
          } else {
            referenceTarget = linkUrl.toString();
          }
          DeveloperTools.logD("Got click event for: " + referenceTarget);
          fireOnNavigate(referenceTarget);
        }
      }
    });

    //Custom scroll pane with our branded colors
    _internalScrollView =
        new CustomScrollPane(_swingboxBrowserPane, 22, 31, CustomScrollPane.ScrollStyles.FILLED_ON_LIGHT);
    _internalScrollView.setBorder(null);

    // The shadow sits over the scrolled content, so every viewport move needs a repaint of this
    // panel. That is only needed when a painter was given.
    if (null != _shadowPainter) {
      _internalScrollView.getViewport().addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent changeEvent) {
          repaint();
        }
      });
    }

    setLayout(new BorderLayout());
    add(_internalScrollView, BorderLayout.CENTER);
  }

  /**
   * A link counts as copy-paste when its URL uses the "data" scheme.
   */
  private static boolean isCopyPasteLink(final HyperlinkEvent hyperlinkEvent) {
    return DATA_PROTOCOL.equals(hyperlinkEvent.getURL().getProtocol());
  }

  @Override
  public void removeNotify() {
    // The hover condition is registered through a static CSSFactory call, so it outlives this
    // panel unless cleared here.
    clearAllPseudoStyles();
    super.removeNotify();
  }

  @Override
  public void paint(Graphics graphics) {
    super.paint(graphics);
    // Painted after the children so the shadow lies on top. The width passed is the last pixel
    // column.
    if (null != _shadowPainter) {
      _shadowPainter.paint(graphics, getWidth() - 1);
    }
  }

  /**
   * Marks the link and every element above it as hovered, so selectors on ancestors, such as
   * "li:hover a", also match. The do-while always adds the link itself. The walk stops when the
   * parent is no longer an Element, as at the document node.
   */
  private void forceHoverStyleOnLinkAndAncestors(final ElementBox hoveredLink) {
    //Setup the CSS engine to interrogate any <a> (link) elements for a pseudo class that requires evaluation
    //Evaluating the pseudo class is easy as the DOM is already "squashed" to remove which ever one is appropriate
    //for the current render, such that all we need to figure out is if our element (or any of our ancestors)
    //has a "hover" pesudo class set.
    final MatchConditionOnElements cond =
        new MatchConditionOnElements("a", Selector.PseudoDeclaration.LINK);
    Element domElement = hoveredLink.getElement();
    do {
      cond.addMatch(domElement, Selector.PseudoDeclaration.HOVER);
      if (domElement.getParentNode() instanceof Element) {
        domElement = (Element) domElement.getParentNode();
      } else {
        domElement = null;
      }
    } while (null != domElement);

    // Replaces any earlier condition, so only one hover chain is active at a time.
    CSSFactory.registerDefaultMatchCondition(cond);
  }

  private void clearAllPseudoStyles() {
    CSSFactory.registerDefaultMatchCondition(null);
  }

  /**
   * Returns the CSSBox box that SwingBox stores on the Swing element, or null when there is no
   * source element or no attributes.
   */
  private Box convertToCssBoxBox(final HyperlinkEvent hyperlinkEvent) {
    javax.swing.text.Element sourceElement = hyperlinkEvent.getSourceElement();
    if ((null != sourceElement) && (null != sourceElement.getAttributes())) {
      AttributeSet attributeSet = sourceElement.getAttributes();
      Object o = attributeSet.getAttribute("attribute_box_reference");
      Box cssElement = (Box) o;
      return cssElement;
    }
    return null;
  }

  /**
   * Lays out the whole document again at the current view size. Any failure is only logged, and
   * the repaint always runs.
   */
  private void forceDocumentFullRerender(final BrowserPane browserPane, final Box hoveredCssBoxBox) {
    //Every mouse update event (hover on link), means the whole page needs
    //relaying out layout manager since anything could have changed (float, position, display types, etc)
    //and it'll effect the entire document, just as if the viewport had been resized
    //Ask the SwingBox "FlowBox" for the previously attached viewport and reattach it to the
    //EditorKit after injected CSS entries to force a hover CSS style relayout
    try {
      final Viewport viewport = hoveredCssBoxBox.getViewport();
      Dimension viewportSize = _internalScrollView.getViewport().getViewSize();
      final SwingBoxEditorKit editorKit = (SwingBoxEditorKit) browserPane.getEditorKit();
      editorKit.update((SwingBoxDocument) browserPane.getDocument(), viewport, viewportSize);
    } catch (Exception e) {
      DeveloperTools.logE("Error rerendering the page", e);
    }
    repaint();
  }

  /**
   * Walks up from the event's box to the nearest "a" box, ignoring case. Returns null when no box
   * or no link ancestor exists.
   */
  private ElementBox findHoveredLink(final HyperlinkEvent hyperlinkEvent) {
    Box hoveredCssElement = convertToCssBoxBox(hyperlinkEvent);
    while (null != hoveredCssElement) {
      if (("a".equals(hoveredCssElement.getNode().getNodeName().toLowerCase()))) {
        return (ElementBox) hoveredCssElement;
      }
      hoveredCssElement = hoveredCssElement.getParent();
    }
    return null;
  }

  private void fireOnNavigate(String referenceTarget) {
    // With no handler set, clicks are dropped.
    if (null != _navigationHandler) {
      _navigationHandler.onNavigate(referenceTarget);
    }
  }

  public void setHtml(String html) {
    try {
      //The html is loaded through a data URI, so it is URL encoded first
      String encode = URLEncoder.encode(html, "UTF8");
      URL url = DataURLHandler.createURL(null, DATA_PROTOCOL + ":text/html;charset=utf-8," + encode);
      _swingboxBrowserPane.setPage(url);
    } catch (MalformedURLException e) {
      DeveloperTools.logE("Error setting the html page", e);
    } catch (UnsupportedEncodingException e) {
      //This shouldn't really happen, because UTF8 should be available
      DeveloperTools.logE("Error encoding the html", e);
    } catch (IOException e) {
      //The page remains blank, but nothing else breaks
      DeveloperTools.logE("Error creating the DataURLHandler", e);
    }
  }

  public void setNavigationHandler(final NavigationHandler navigationHandler) {
    _navigationHandler = navigationHandler;
  }
}
