/*
 * Extends a styled text pane to show source code with an optional stretched background image,
 * optional hover-to-copy regions, and a one-time initial scroll to a chosen character. Callers
 * register regions as a document offset plus its text through setCopyable. On each mouse move the
 * pane maps the pointer to a document offset, finds the first region covering it, and either
 * paints a highlight and shows a floating copy button or clears both. Pressing the button sends
 * the region's text to the clipboard, restyles that span as faded, and records the text so later
 * hovers over any region with the same text use the copied color. The button and hover listener
 * exist only when the Config passed to the constructor enables copying.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * CodePane is a TextPane that provides a few useful features when viewing source code.
 * Features include:
 * <ul>
 *   <li>Drawing a background image</li>
 *   <li>Provides an API for marking specific regions in the text as 'Copyable'
 *   <li>Provide a copy button for those regions</li>
 * </ul>
 *
 */
public class CodePane extends JTextPane
{
	/**
	 * Construction-time options; the constructor reads enableCopy once to decide whether to create
	 * the button and listener, while setCopyable checks it again on each call.
	 */
	public static class Config
	{
		public boolean enableCopy = false;
		
		public Config(final boolean enableCopy)
		{
			this.enableCopy = enableCopy;
		}
	}
	
	/**
	 * Separate highlighter for copy regions; showHighlight installs it as the pane's highlighter,
	 * so after the first hover getHighlighter() returns this object and hideHighlight clears its
	 * highlights.
	 */
	private final Highlighter _copyHighlighter = new DefaultHighlighter();
	/**
	 * Darker shades of the two background colors; the copied painter is a darker version of the
	 * background makedCopied gives copied spans, so a hovered copied region still stands out.
	 */
	private final Highlighter.HighlightPainter _copyHighlighterPainter = new DefaultHighlighter.DefaultHighlightPainter(UiConstants.COLOR_CODE_PANE_INSERT_BACKGROUND.darker());
	private final Highlighter.HighlightPainter _copiedHighlighterPainter = new DefaultHighlighter.DefaultHighlightPainter(UiConstants.COLOR_CODE_PANE_COPIED_BACKGROUND.darker());
	private final Config _config;

	/**
	 * Registered regions as offset and exact text, in insertion order; the hover search returns
	 * the first match, so overlapping regions resolve to the earliest added.
	 */
	private final List<Pair<Integer, String>> _copyable = Lists.newArrayList();
	/**
	 * Texts already copied, keyed by content rather than offset, so regions with identical text
	 * share the copied hover color.
	 */
	private final Set<String> _copied = Sets.newHashSet();
	private JButton _copyToClipboard;

	/**
	 * Guards the initial scroll so it runs once; it flips only when modelToView yields a
	 * rectangle, so later resizes can retry.
	 */
	private boolean _hasScrolledOnce = false;
	private int _startCharacter = 0;

	// copy functionality
	Optional<Pair<Integer,String>> highlighted = Optional.absent();

	/**
	 * Drawn under the text when non-null; null leaves the normal background.
	 */
	Image backgroundImage;
	/**
	 * Create a text pane that handles various formatting functions.
	 * @param config - configuration settings
	 */
	public CodePane( final Config config)
	{
		_config = config;

		// Creates the copy button and hover listener only when requested; without them,
		// setCopyable also ignores regions.
		if ( _config.enableCopy)
			enableCopy();

		// ensure the background color stays the same
		setBackground(UiConstants.COLOR_CODE_PANE_BACKGROUND_LABS);
	}

	private static JButton makeCopyToClipboardButton( final ActionListener actionListener)
	{
		final JButton button = new JButton( Resources.createIcon("resources/images/image.copy.png"));
		// Gives the button its own size because showCopyButton places it by hand with setLocation.
		button.setSize(button.getPreferredSize());
		button.setVisible(false);
		button.setOpaque(false);
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		button.addActionListener( actionListener);
		// The pane shows a hand cursor over regions; this resets it to the arrow while the pointer
		// is over the button itself.
		button.addMouseMotionListener( new MouseAdapter()
										{
											@Override
											public void mouseMoved( final MouseEvent mouseEvent)
											{
												// show the default cursor while over the button
												button.setCursor( new Cursor( Cursor.DEFAULT_CURSOR));
											}
										});
		return button;
	}

	/**
	 * Highlights from the offset to offset plus text length, e.g. offset 10 with "abc" covers 10
	 * to 13. A range outside the document is logged at debug level and skipped.
	 */
	private static void showCopyHighlight( final Highlighter highlighter, final Highlighter.HighlightPainter painter, final Pair<Integer,String> content)
	{
		try
		{
			highlighter.addHighlight( content.fst, content.fst + content.snd.length(), painter);
		}
		catch ( final BadLocationException ble)
		{
			DeveloperTools.logD("Crashlytics couldn't highlight "+content.snd+" ("+content.fst+", "+content.snd.length()+")");
		}
	}

	private static void hideCopyHighlight( final Highlighter highlighter, final Highlighter.Highlight[] highlighted)
	{
		for ( final Highlighter.Highlight highlight : highlighted)
		{
			highlighter.removeHighlight( highlight );
		}
	}

	/**
	 * Moves the button only when it is hidden or the hover switched regions; moving within one
	 * region leaves it where it first appeared rather than following the pointer.
	 */
	private static void showCopyButton( final JComponent copyToClipboard, final Point location, final boolean isNewHighlight)
	{
		if ( !copyToClipboard.isVisible() || isNewHighlight)
			copyToClipboard.setLocation( location);
		copyToClipboard.setVisible( true);
		copyToClipboard.repaint();
	}

	public void hideCopyButton()
	{
		_copyToClipboard.setVisible(false);
	}
	
	private void showHighlight( final Pair<Integer,String> copyable, final Point location, final boolean hasBeenCopied)
	{
		// New only when a region with different text was already highlighted; comparing text means
		// two regions with identical text count as the same.
		final boolean isNewHighlight =  highlighted.isPresent() && !highlighted.get().snd.equals( copyable.snd);

		setHighlighter( _copyHighlighter );

		// add the copy field
		showCopyHighlight( _copyHighlighter,
							hasBeenCopied ? _copiedHighlighterPainter :
							_copyHighlighterPainter,
							copyable);
		showCopyButton( _copyToClipboard, location, isNewHighlight);

		setCursor( new Cursor( Cursor.HAND_CURSOR));
		highlighted = Optional.of( copyable); // so we'll know on mouse click
	}

	private void hideHighlight()
	{
		// Clears every highlight on the current highlighter, then hides the button, resets the
		// cursor and forgets the region.
		hideCopyHighlight( _copyHighlighter, getHighlighter().getHighlights());
		_copyToClipboard.setVisible( false);
		setCursor( new Cursor( Cursor.DEFAULT_CURSOR));
		highlighted = Optional.absent();
	}

	/**
	 * Records the text, clears hover highlights, and with the replace flag set swaps all character
	 * attributes of the span for a 10-point, non-bold, copied-color style, dropping any earlier
	 * styling in that range.
	 */
	public void makedCopied( final int offset, final String content)
	{
		_copied.add( content);
		hideCopyHighlight( _copyHighlighter, getHighlighter().getHighlights());

		final MutableAttributeSet faded = new SimpleAttributeSet();
		StyleConstants.setFontSize( faded, 10);
		StyleConstants.setBold( faded, false);
		StyleConstants.setBackground( faded, UiConstants.COLOR_CODE_PANE_COPIED_BACKGROUND);
		StyleConstants.setForeground( faded, UiConstants.COLOR_CODE_PANE_COPIED_TEXT);
		((StyledDocument)getDocument()).setCharacterAttributes( offset, content.length(), faded, true);
	}

	private void enableCopy()
	{
		// hook up copy functionality
		_copyToClipboard = makeCopyToClipboardButton( new ActionListener()
										{
											@Override
											public void actionPerformed(final ActionEvent actionEvent)
											{
												// Acts only if a region is still highlighted;
												// hideHighlight clears it when the pointer leaves
												// all regions.
												if ( highlighted.isPresent())
												{
													UiUtils.sendToClipboard( highlighted.get().snd);
													makedCopied( highlighted.get().fst, highlighted.get().snd);
												}
											}
										}
					  );

		_copyToClipboard.setVisible( false);
		add( _copyToClipboard);

		addMouseMotionListener( new MouseMotionAdapter()
								{
									@Override
									public void mouseMoved(final MouseEvent e)
									{
										final Point cursor = new Point( e.getX(), e.getY());
										final int caret = viewToModel(cursor);
										final Optional<Pair<Integer,String>> exists = Iterables.tryFind( _copyable, new Predicate<Pair<Integer,String>>()
																												{
																													@Override public boolean apply(Pair<Integer, String> input)
																													{
																														// Inclusive end: a region at offset 10 with text
																														// "abc" matches offsets 10 through 13, one past its
																														// last character.
																														return caret >= input.fst && caret <=  input.fst+input.snd.length();
																													}
																												});
										if ( exists.isPresent())
											showHighlight( exists.get(), new Point( e.getX(), e.getY()), _copied.contains( exists.get().snd));
										else
											hideHighlight();
										// Repaint on every move so added or removed highlights and
										// the button appear at once.
										repaint();
										super.mouseMoved(e);
									}
								});
	}

	@Override
	protected void paintComponent(final Graphics g)
	{
		// The image is stretched to the pane's full size and drawn before the superclass paint so
		// the text lands on top.
		if (backgroundImage != null)
			g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), null);
		super.paintComponent(g);
	}

	/**
	 * Character offset the first successful updateViewRect scrolls to; setting it after that
	 * scroll has no effect.
	 */
	public void setStartCharacter( final int pos)
	{
		_startCharacter = pos;
	}
	
	/**
	 * Ignored when copy is disabled; pos must be the offset of content in the document for
	 * highlight and restyle to line up.
	 */
	public void setCopyable( final int pos, final String content)
	{
		if ( _config.enableCopy)
			_copyable.add( new Pair<Integer,String>(pos,content));
	}

	@Override
	public void setSize(final Dimension dim)
	{
		// The superclass resizes first so modelToView works at the new size.
		super.setSize(dim);
		
		updateViewRect();
	}
	
	private void updateViewRect()
	{
		if ( !_hasScrolledOnce)
		{
			Rectangle viewRect = null;
			try
			{
	        	// modelToView returns null while the pane has no positive size, which defers the
	        	// scroll to a later setSize.
	        	viewRect = modelToView( _startCharacter);
			}
			catch ( final BadLocationException ble)
			{
				DeveloperTools.logW("Crashlytics was unable to scroll down a view rect", ble);
			}
	        
	        if ( null != viewRect)
	        {
	        	_hasScrolledOnce = true;
	        	final WrappedCodePane wrappedCodePane = ( WrappedCodePane) SwingUtilities.getAncestorOfClass(WrappedCodePane.class, this);
	        	// Expects the pane to sit inside a WrappedCodePane inside a scroll viewport, the
	        	// nesting CodePanelFactory builds.
	        	final JViewport viewport = ( JViewport) SwingUtilities.getAncestorOfClass( JViewport.class, wrappedCodePane);
	        	final int extentHeight = viewport.getExtentSize().height;
	        	// move up 25% of the viewport
	        	final int y = Math.max( 0, viewRect.y - ( int)(extentHeight * 0.25));
	        	// Queued on the event thread, so the position is applied after the current event
	        	// finishes.
	        	SwingUtilities.invokeLater( new Runnable()
								        	{
								        		@Override
								        		public void run()
								        		{
								        			viewport.setViewPosition( new Point(0, y));
								        			viewport.validate();
								        		}
								        	});
	        }
		}
	}
	
}
