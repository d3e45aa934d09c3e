package com.crashlytics.swing.pageanimation.animator;

import com.crashlytics.tools.utils.IdenticalPair;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Slide the old page out as the new page slides in.  They both end up edge to edge by the end of the animation.
 */
public class SlidePageAnimator extends CachedBufferPageAnimator
{
	// ============================================================================
	public SlidePageAnimator(final boolean childrenOnly)
	{
		super(childrenOnly);
	}

	// ============================================================================
	/**
	 * Draws both captured pages into the buffer, offset horizontally by the animation fraction.
	 */
	@Override
	protected void getTransformedImage(final IdenticalPair<BufferedImage> captures, final BufferedImage buffer, final Graphics2D bufferGraphics, final int width, final int height, final double fraction)
	{
		//draw old page sliding off, draw new page sliding in
		bufferGraphics.drawImage(captures.fst, (int)-(fraction * width), 0, null);
		// At fraction 0.5 the old page's right edge and the new page's left edge both sit at
		// width/2. At fraction 1 the new page is at x = 0.
		bufferGraphics.drawImage(captures.snd, (int)(width * (1 - fraction)), 0, null);
	}
}
