package com.crashlytics.swing.pageanimation.animator;

import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppWindow;

import java.awt.Graphics2D;

/**
 * Redraws the app tip over the top strip of the page while only one of the two pages has a small ribbon.
 * Uses a threshold to determine until when the tip is redrawn.
 */
public class RibbonClipAuxiliaryTransformer extends CachedBufferPageAnimator.AuxiliaryTransformer
{
	private final double _threshold;
	
	// ============================================================================
	/**
	 * 
	 * @param threshold Between 0 and 1, the animation fraction up to which the tip is redrawn.
	 */
	public RibbonClipAuxiliaryTransformer(final double threshold)
	{
		_threshold = threshold;
	}
	
	@Override
	public void transformImage(final CachedBufferPageAnimator owner, final Graphics2D bufferGraphics, final int width, final int height, final double fraction)
	{		
		final boolean nextHasBanner = owner.getNextPage().hasConfiguration(AppPage.PageConfig.SMALL_RIBBON);
		final boolean prevHasBanner = owner.getPreviousPage().hasConfiguration(AppPage.PageConfig.SMALL_RIBBON);
		// The tip is redrawn only when exactly one of the two pages has the small ribbon.
		final boolean bigBanner = (nextHasBanner == prevHasBanner);
		if(!bigBanner)
		{
			// The threshold is inclusive.
			if(fraction <= _threshold)
			{
				// Clears the top 14-pixel strip so transformed page content does not show behind
				// the tip.
				bufferGraphics.clearRect(0, 0, width, 14);
				bufferGraphics.drawImage(AppWindow.APP_TIP, owner.getAppWindow().getTipXOffset(), 0, owner.getAppWindow().getDialog());
			}
		}
	}
}
