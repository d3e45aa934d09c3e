package com.crashlytics.tools.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Build-time switches of the plugin, read once from the bundled "crashlytics-plugin.properties".
 * A missing switch is off.
 */
public class PluginProperties {
  private static final String PROPERTIES_PATH = "crashlytics-plugin.properties";
  private static final Properties PROPERTIES = load();

  private static Properties load() {
    Properties properties = new Properties();
    try (InputStream in = PluginProperties.class.getClassLoader().getResourceAsStream(PROPERTIES_PATH)) {
      if (in != null) {
        properties.load(in);
      }
    } catch (IOException e) {
      DeveloperTools.logE("Could not read " + PROPERTIES_PATH, e);
    }
    return properties;
  }

  private static boolean isEnabled(String key) {
    return Boolean.parseBoolean(PROPERTIES.getProperty(key));
  }

  /**
   * Fabric branding: the Fabric release notes, download host and update ids.
   */
  public static boolean isFabricEnabled() {
    return isEnabled("fabricEnabled");
  }

  /**
   * The labs (early access) update channel and look.
   */
  public static boolean isLabsEnabled() {
    return isEnabled("labsEnabled");
  }

  /**
   * Kit rows lead to the kit's feature tutorials instead of a "Learn more" link.
   */
  public static boolean isKitFeatureTutorialsEnabled() {
    return isEnabled("kitFeatureTutorialsEnabled");
  }
}
