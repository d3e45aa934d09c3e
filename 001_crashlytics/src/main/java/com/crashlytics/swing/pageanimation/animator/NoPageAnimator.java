/*
 * Swaps pages instantly with no visual effect: each animate overload adds the incoming page to the
 * window's dialog, shows it, hides and removes any outgoing page, then tells the window the page
 * changed and reports completion through the callback, while both timing-target hooks return null.
 */
package com.crashlytics.swing.pageanimation.animator;

import com.crashlytics.swing.pageanimation.UnsupportedPageAnimationException;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.AppWindow;

import org.jdesktop.core.animation.timing.TimingTarget;

/**
 * Do not perform an visual animation when transitioning between {@link AppPage} screens.
 */
public class NoPageAnimator extends PageAnimator
{
	// ============================================================================
	// Override methods
	// ============================================================================
	@Override
	protected TimingTarget[] getTimingTargetsForSinglePageTransition(AppPage page) throws UnsupportedPageAnimationException
	{
		// No timing targets are built here; the animate overrides below do the page swap directly.
		return null;
	}
	
	// ============================================================================
	@Override
	protected TimingTarget[] getTimingTargetsForTwoPageTransition(AppPage fromPage, AppPage toPage) throws UnsupportedPageAnimationException
	{
		return null;
	}

	// ============================================================================
	@Override
	public void animate(final AppWindow appWindow, final AppPage fromPage, final AppPage toPage, final Direction dir)
	{
		// The new page is added and shown before the old one is hidden and removed.
		appWindow.getDialog().add(toPage);
		
		// Hide the old page and show the new page
		toPage.setVisible(true);
		fromPage.setVisible(false);
		appWindow.getDialog().remove(fromPage);
		
		// Update callbacks
		appWindow.pageChanged(toPage);
		// Completion is reported as true straight away because nothing is timed.
		_callback.onAnimationFinished(true);
	}

	// ============================================================================
	@Override
	public void animate(final AppWindow appWindow, final AppPage page, final Direction dir)
	{
		appWindow.getDialog().add(page);
		page.setVisible(true);
		// Only the single-page overload is used here, so there is no previous page to hide or
		// remove.
		appWindow.pageChanged(page);
		_callback.onAnimationFinished(true);
	}
}
