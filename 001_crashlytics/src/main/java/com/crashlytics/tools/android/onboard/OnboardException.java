/*
 * Checked onboarding failure whose message is meant to be shown to the user.
 */
package com.crashlytics.tools.android.onboard;

public class OnboardException extends Exception {

	public OnboardException(String userFriendlyMessage) {
		super(userFriendlyMessage);
	}

	public OnboardException(String userFriendlyMessage, Throwable t) {
		super(userFriendlyMessage, t);
	}
}
