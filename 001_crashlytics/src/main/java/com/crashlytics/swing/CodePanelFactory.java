/*
 * Builds collapsible panels that show code beneath a header. Both public entry points make a
 * CodePane, nest it in a WrappedCodePane with BorderLayout and then in a ScrollableCodePane with a
 * 300-pixel minimum height, and fill it either from a CodeChange or from a plain string. Each pane
 * is paired with a collapsed header (plain title, darker background, east arrow) and an expanded
 * header (bold title, south arrow).
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Generates a collapsible panel containing changes to code.
 */
public class CodePanelFactory
{
	/**
	 * Minimum height in pixels for the scroll pane; the minimum width is 0.
	 */
	private static final int CODE_PANE_SIZE = 300;
	public static final ImageIcon ARROW_EAST = Resources.createIcon("resources/controls/control.arrow.east.png");
	public static final ImageIcon ARROW_SOUTH = Resources.createIcon("resources/controls/control.arrow.south.png"); 

	public static CollapsiblePanel create( final CodeChange changes, final boolean enableCopy) throws IOException
	{
		// Uses the change's pretty title and the default pane height.
		return create(changes.getPrettyTitle(), changes, CODE_PANE_SIZE, enableCopy);
	}
	
	/**
	 * Same assembly as create, but fills the pane from a plain string instead of a CodeChange.
	 */
	public static CollapsiblePanel createWithJustText(String title, String contents, boolean enableCopy) {
		ScrollableCodePane codePane = createCodePane(CODE_PANE_SIZE, enableCopy);
		codePane.setContent(contents);		
		return new CollapsiblePanel(
				createCollapsedHeader(title),
				createExpandedHeader(title),
				codePane);
	}
	
	private static CollapsiblePanel create(String title, CodeChange changes, int codePaneSize, boolean enableCopy) throws IOException
	{
		ScrollableCodePane codePane = createCodePane(codePaneSize, enableCopy);
		codePane.setContent(changes);

		return new CollapsiblePanel(
				createCollapsedHeader(title),
				createExpandedHeader(title),
				codePane
		);
	}

	private static JPanel createCollapsedHeader( final String title)
	{
		return createLabel(
				UiConstants.CODE_HEADER_COLOR.darker(),
				String.format("<html>%s</html>", title),
				ARROW_EAST,
				UiConstants.COLOR_TEXT_SECONDARY
		);
	}

	private static JPanel createExpandedHeader( final String title)
	{
		return createLabel(
				UiConstants.CODE_HEADER_COLOR,
				String.format("<html><b>%s</b></html>", title),
				ARROW_SOUTH,
				UiConstants.COLOR_TEXT_PRIMARY
		);
	}

	private static ScrollableCodePane createCodePane(int codePaneSize, boolean enableCopy)
	{
		// enableCopy flows into CodePane.Config, so the copy button exists only when it is true.
		CodePane codePane = new CodePane( new CodePane.Config(enableCopy));

		// Wrap the codePane in a WrappedCodePane before putting it in the scroll pane.
		WrappedCodePane wrapPanel = new WrappedCodePane(new BorderLayout(), codePane);
		// The nesting matters: CodePane's first scroll looks up the WrappedCodePane ancestor and
		// then the viewport above it.
		ScrollableCodePane scrollableCodePane = new ScrollableCodePane(wrapPanel);
		scrollableCodePane.setMinimumSize(new Dimension(0, codePaneSize));
		return scrollableCodePane;
	}

	private static JPanel createLabel(
			Color backgroundColor,
			String format,
			ImageIcon rightAlignedIcon,
			Color textColor)
	{
		final JLabel text = new JLabel(format);
		text.setForeground(textColor);
		// Ten pixels of left padding on the text and ten of right padding on the icon keep both
		// away from the header edges.
		text.setBorder(BorderFactory.createEmptyBorder( 0, 10, 0, 0));

		final JLabel icon = new JLabel(rightAlignedIcon);
		icon.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));

		// Text takes the centre and the arrow the east edge, so the arrow stays right-aligned as
		// the header widens.
		final JPanel headerPane = new JPanel( new BorderLayout());
		headerPane.setBackground(backgroundColor);
		headerPane.add(text, BorderLayout.CENTER);
		headerPane.add(icon, BorderLayout.EAST);

		return headerPane;
	}
}
