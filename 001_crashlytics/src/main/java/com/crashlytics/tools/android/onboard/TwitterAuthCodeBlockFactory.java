package com.crashlytics.tools.android.onboard;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Code that gives the Twitter kit its consumer key and secret: two constants and the auth config
 * built from them, which is passed to the kit's constructor.
 */
public class TwitterAuthCodeBlockFactory
{
    public static final String AUTH_CONFIG_VARIABLE = "authConfig";
    private static final String KEY_CONSTANT = "TWITTER_KEY";
    private static final String SECRET_CONSTANT = "TWITTER_SECRET";

    public static List<String> getImports()
    {
        return ImmutableList.of("com.twitter.sdk.android.core.TwitterAuthConfig");
    }

    /**
     * The constant declarations, one per line, each line starting with tab.
     */
    public static String getAuthDeclarationCode(String tab, String key, String secret)
    {
        return tab + "// Note: Your consumer key and secret should be obfuscated in your source code before shipping.\n"
            + tab + "private static final String " + KEY_CONSTANT + " = \"" + key + "\";\n"
            + tab + "private static final String " + SECRET_CONSTANT + " = \"" + secret + "\";";
    }

    public static String getVariableInitializationCode(String tab)
    {
        return tab + "TwitterAuthConfig " + AUTH_CONFIG_VARIABLE + " = new TwitterAuthConfig(" + KEY_CONSTANT + ", "
            + SECRET_CONSTANT + ");";
    }
}
