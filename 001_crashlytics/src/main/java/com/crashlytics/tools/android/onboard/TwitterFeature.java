package com.crashlytics.tools.android.onboard;

/**
 * The Twitter kit's features offered in the older feature selection flow.
 */
public enum TwitterFeature
{
    LOG_IN,
    TWEET_COMPOSER,
    EMBEDDED_TWEETS
}
