/*
 * Holds the values to be written in an in-memory Properties, filled by chained add calls that
 * return this. Nothing touches the file until write is called; write passes the whole set, with
 * the comment text, to PropertiesUtils.injectPropertyInFile.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.api.KitAccount;
import com.crashlytics.tools.android.onboard.KeyName;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * Collects values for a project's properties file and writes them into it, keeping the values it
 * already holds.
 */
public class FabricPropertiesBuilder {
  public static final String KEY_TWITTER_CONSUMER_KEY = "twitterConsumerKey";
  public static final String KEY_TWITTER_CONSUMER_SECRET = "twitterConsumerSecret";

  /**
   * Passed as the comment line of the written properties file.
   */
  private static final String COMMENT = "Contains API Secret used to validate your application."
      + " Commit to internal source control; avoid making secret public.";

  private final File _propertiesFile;
  private final Properties _properties = new Properties();

  public FabricPropertiesBuilder(File propertiesFile) {
    _propertiesFile = propertiesFile;
  }

  /**
   * Adds the Twitter kit account's consumer key and secret.
   */
  public FabricPropertiesBuilder addTwitterToken(KitAccount account) {
    put(KEY_TWITTER_CONSUMER_KEY, account, OnboardingConstants.TWITTER_CONSUMER_KEY);
    put(KEY_TWITTER_CONSUMER_SECRET, account, OnboardingConstants.TWITTER_CONSUMER_SECRET);
    return this;
  }

  /**
   * Looks the value up first by the KeyName's group in account.keys, then by its name. A missing
   * group or key leaves the property unset, so a value set earlier in this builder stays.
   */
  private void put(String property, KitAccount account, KeyName keyName) {
    Map<String, String> group = account.keys.get(keyName.getGroup());
    String value = group == null ? null : group.get(keyName.getName());
    if (value != null) {
      _properties.setProperty(property, value);
    }
  }

  /**
   * With no add call before it, an empty Properties is passed.
   */
  public void write() throws IOException {
    PropertiesUtils.injectPropertyInFile(_propertiesFile, _properties, COMMENT);
  }
}
