package com.crashlytics.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A control that shows either a collapsed or an expanded header above its content,
 * depending on whether it is selected.
 */
@SuppressWarnings("serial")
public class CollapsiblePanel extends JPanel
{
	/**
	 * Both headers are forced to this height while keeping their preferred width, so switching
	 * headers does not change the panel height.
	 */
	public static final int HEADER_HEIGHT = 36;

	private final JComponent _contents;
	private final JComponent _collapsedHeader;
	private final JComponent _expandedHeader;
	private double _contentVisibilityRatio;

	public CollapsiblePanel( final JComponent collapsedHeader,
							 final JComponent expandedHeader,
							 final JComponent contentPane)
	{
		setLayout( new BorderLayout());

		_collapsedHeader = collapsedHeader;
		_collapsedHeader.setPreferredSize( new Dimension( _collapsedHeader.getPreferredSize().width, HEADER_HEIGHT));
		_expandedHeader = expandedHeader;
		_expandedHeader.setPreferredSize( new Dimension( _expandedHeader.getPreferredSize().width, HEADER_HEIGHT));
		// Starts collapsed. This only touches the headers, so running it before _contents is set
		// is fine.
		setSelected( false);
		_contents = contentPane;

		add( _collapsedHeader, BorderLayout.NORTH);
		add( _contents, BorderLayout.CENTER);
	}

	/**
	 * Swaps only the header; the content stays in CENTER in both states. No revalidate or repaint
	 * happens here, so the caller triggers layout.
	 */
	public void setSelected( final boolean expandingState)
	{
		if ( expandingState)
		{
			remove( _collapsedHeader);
			add( _expandedHeader, BorderLayout.NORTH);
		}
		else
		{
			remove( _expandedHeader);
			add( _collapsedHeader, BorderLayout.NORTH);
		}
	}

	/**
	 * Get the ratio of how much of the content panel is currently visible (0-1f)
	 * @return a ratio between 0 and 1 specifying how visible the content is
	 */
	public double getContentVisibilityRatio()
	{
		return _contentVisibilityRatio;
	}

	/**
	 * Set the amount of visible content in the content panel
	 * @param contentVisibilityRatio - 0-1 indicating how much of the content is visible -- 1 is full visible, 0 is not visible
	 */
	public void setExpandedAmount( final double contentVisibilityRatio)
	{
		// Stored as given and not clamped to the 0 to 1 range.
		_contentVisibilityRatio = contentVisibilityRatio;
	}
}
