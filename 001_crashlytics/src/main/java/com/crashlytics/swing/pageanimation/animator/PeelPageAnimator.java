package com.crashlytics.swing.pageanimation.animator;

import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.utils.IdenticalPair;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import org.jdesktop.core.animation.timing.Interpolator;
import org.jdesktop.core.animation.timing.interpolators.AccelerationInterpolator;

/**
 * Rolls the current page into a corner when a new page is displayed.
 */
public class PeelPageAnimator extends CachedBufferPageAnimator
{
	public static final BufferedImage PAGE_PEEL = Resources.createImage("resources/images/pagepeel.png");
	
	private final boolean _supportsTransparency;
	
	// ============================================================================
	public PeelPageAnimator(final boolean supportsTransparency, final CachedBufferPageAnimator.AuxiliaryTransformer... extraTransformers)
	{
		super(false, false, extraTransformers);
		_supportsTransparency = supportsTransparency;
	}
	
	/**
	 * Animation complete duration in milliseconds
	 */
	@Override
	protected int getTransitionDuration()
	{
		return 900;
	}
	
	// ============================================================================
	/**
	 * Piecewise function of the scaled fraction:
	 * below 0.7 the peel advances at double speed, afterwards it continues at normal speed.
	 */
	@Override
	protected void getTransformedImage(final IdenticalPair<BufferedImage> captures, final BufferedImage buffer, final Graphics2D bufferGraphics, final int width, final int height, final double fraction)
	{
		int height2 = height;
		if(_supportsTransparency)
		{
			// With transparency the peel area stops 48 pixels short of the bottom edge.
			height2 = height - 48;
		}
		
		final float alpha = 0.7f;
		final float rollSize = 2.0f;
		final float singlePageDuration = 1.2f;
		
		final double newFraction = fraction * singlePageDuration;
		// Continuous at the switch point: 0.7 * 2 = 0.7 + 0.7 = 1.4. For example, fraction 0.25
		// gives newFraction 0.3 and percentDone 0.6, while fraction 1 gives newFraction 1.2 and
		// percentDone 1.9.
		final double percentDone = (newFraction < alpha) ? (newFraction * rollSize) : (newFraction + alpha);
		
		// Size of the rendered peel, capped once the first part of the animation is over
		final int peelWidth = (int)(width * Math.min(newFraction * rollSize, alpha * rollSize));
		final int peelHeight = (int)(height2 * Math.min(newFraction * rollSize, alpha * rollSize));
		
		// Once percentDone passes 1, the corner point becomes negative and lies outside the page.
		final int squarePoint = (int)(width * (1 - percentDone));
		final int squarePointPrime = (int)(height2 * (1 - percentDone));
		
		// Calculate the region in which the old page is still visible.
		final Polygon rect;
		// Up to percentDone 1 the old page is a pentagon cut by the fold. After that it is a
		// triangle in the top-left corner, reaching the far edge of the capped peel size.
		if(percentDone <= 1)
		{			
			rect = new Polygon(
				new int[] {0, width, width, squarePoint, 0}, 
				new int[] {0, 0, squarePointPrime, height2 - 3, height2 - 3},
				5);
		}
		else
		{
			rect = new Polygon(
					new int[] {0, squarePoint + peelWidth, 0}, 
					new int[] {0, 0, squarePointPrime + peelHeight},
					3);
		}
		
		final Shape oldClip = bufferGraphics.getClip();		

		// The new page is drawn unclipped as the background, and the old page only inside the
		// polygon.
		bufferGraphics.drawImage(captures.snd, 0, 0, null);
		bufferGraphics.clip(rect);
		bufferGraphics.drawImage(captures.fst, 0, 0, null);
		// SRC_ATOP paints the peel image only over pixels the buffer already holds. SRC_OVER is
		// restored below so later drawing is unaffected.
		bufferGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1));
		// The clip is restored so the peel image can extend past the old page's region.
		bufferGraphics.setClip(oldClip);
		bufferGraphics.drawImage(PAGE_PEEL, squarePoint + 2, squarePointPrime + 2, peelWidth, peelHeight, null);
		bufferGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1));
	}	
	
	// ============================================================================
	@Override
	protected Interpolator getInterpolator()
	{
		return new AccelerationInterpolator(0.94f, 0.059f);
	}
}
