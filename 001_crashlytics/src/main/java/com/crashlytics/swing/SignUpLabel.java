/*
 * A login-style "Sign Up" label that uses the shared text colours and the normal, hover and active
 * icons for its three mouse states.
 */
package com.crashlytics.swing;

public class SignUpLabel extends LoginLabel {
    public SignUpLabel() {
        super("Sign Up", NORMAL_ICON, createSignupLink(), 2);
        setNormalColor(UiConstants.COLOR_TEXT_NORMAL);
        setHoverColor(UiConstants.COLOR_TEXT_HOVER);
        setActiveColor(UiConstants.COLOR_TEXT_ACTIVE);
        setNormalIcon(NORMAL_ICON);
        setHoverIcon(HOVER_ICON);
        setActiveIcon(ACTIVE_ICON);
    }

    public static String createSignupLink() {
        return "https://fabric.io/sign_up";
    }
}
