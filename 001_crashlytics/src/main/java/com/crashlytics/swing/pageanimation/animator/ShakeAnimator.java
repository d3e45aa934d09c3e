package com.crashlytics.swing.pageanimation.animator;

import com.crashlytics.swing.pageanimation.UnsupportedPageAnimationException;
import com.crashlytics.tools.ide.app.AppPage;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingTarget;

/**
 * Shakes the AppWindow to indicate some invalid or unusual condition.
 */
public class ShakeAnimator extends PageAnimator
{
	private static final int NUMBER_OF_SHAKES = 3;
	
	private static final int MAX_VIBRATION_OFFSET_PIXELS = 20;
	
	private int _initialX;
	private int _initialY;
	
	// ============================================================================
	@Override
	protected TimingTarget[] getTimingTargetsForSinglePageTransition(AppPage page) throws UnsupportedPageAnimationException
	{
		// Keeps the starting position so that end can put the dialog back.
		_initialX = getAppWindow().getDialog().getLocation().x;
		_initialY = getAppWindow().getDialog().getLocation().y;
		return null;
	}
	
	@Override
	protected TimingTarget[] getTimingTargetsForTwoPageTransition(AppPage fromPage, AppPage toPage) throws UnsupportedPageAnimationException
	{
		// Shaking applies to a single page only.
		throw new UnsupportedPageAnimationException();
	}
	
	@Override
	public void timingEvent(Animator source, double fraction)
	{
		// Triangle wave with period 1/3. Fraction 0 gives |0 - 1/6| * 12 - 1 = 1, which is +20 px.
		// Fraction 1/6 gives -1, which is -20 px. This makes three full swings.
		double finalOffset = Math.abs((fraction % (double)(1.0f / (double)NUMBER_OF_SHAKES)) - (double)(.5f / (double)NUMBER_OF_SHAKES));
		finalOffset *= (NUMBER_OF_SHAKES * 4);
		// finalOffset is now a number between -1 and 1, shifting for the desired axis
		finalOffset -= 1.0f;
		
		final int offsetPixels = (int)((double)MAX_VIBRATION_OFFSET_PIXELS * finalOffset);
		getAppWindow().getDialog().setLocation(_initialX + offsetPixels, _initialY);
	}
	
	// Make sure we end with the Dialog at the same initial position after the animation finishes...
	@Override
	public void end(final Animator source)
	{
		// Restored before super.end so the dialog never stays offset by the last frame.
		getAppWindow().getDialog().setLocation(_initialX, _initialY);
		super.end(source);
	}
}
