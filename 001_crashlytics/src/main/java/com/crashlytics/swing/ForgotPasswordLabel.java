/*
 * LoginLabel preset with the forgot-password text, a link target and the shared normal, hover and
 * active text colors.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.ide.app.TextResource;

public class ForgotPasswordLabel extends LoginLabel
{
    public ForgotPasswordLabel()
    {
        super(TextResource.ForgotPasswordLabel_label, "https://fabric.io/accounts/password/new", 4);
        setNormalColor(UiConstants.COLOR_TEXT_NORMAL);
        setHoverColor(UiConstants.COLOR_TEXT_HOVER);
        setActiveColor(UiConstants.COLOR_TEXT_ACTIVE);
    }
}
