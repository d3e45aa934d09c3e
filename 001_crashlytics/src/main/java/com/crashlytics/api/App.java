/*
 * Wraps one app entry of a JSON object together with the Organization passed in, keeping its
 * fields fixed after construction. getMatchingApps filters a list through identifierEquals.
 * getIconUrl parses the stored icon string on every call, and getIconImageOrNull builds on it to
 * fetch and decode the image. Both log failures through DeveloperTools instead of throwing.
 */
package com.crashlytics.api;

import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.awt.Image;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * An app of an organization, read from the apps JSON. Two apps are equal when their id and
 * organization are.
 */
public class App {

  /**
   * Keys the constructor reads. An absent key leaves its field null, and a value of another JSON
   * type makes the cast throw ClassCastException.
   */
  private static final String JSON_APP_ID = "id";
  private static final String JSON_APP_NAME = "name";
  private static final String JSON_APP_BUNDLE_IDENTIFIER = "bundle_identifier";
  private static final String JSON_APP_PLATFORM = "platform";
  private static final String JSON_APP_ICON_URL = "icon_url";
  private static final String JSON_APP_KIT_IDENTIFIERS = "kit_identifiers";

  private final String _id;
  private final String _name;
  private final String _bundleIdentifier;
  private final String _platform;
  private final String _iconUrl;
  /**
   * Never null: the list is empty when the JSON has no kit_identifiers array, and it cannot be
   * changed through the getter.
   */
  private final List<String> _kitBackendIdentifiers;
  private final Organization _organization;

  public App(final JSONObject json, final Organization organization) {
    _id = (String) json.get(JSON_APP_ID);
    _name = (String) json.get(JSON_APP_NAME);
    _bundleIdentifier = (String) json.get(JSON_APP_BUNDLE_IDENTIFIER);
    _platform = (String) json.get(JSON_APP_PLATFORM);
    _iconUrl = (String) json.get(JSON_APP_ICON_URL);
    final List<String> kits = new ArrayList<String>();
    final JSONArray kitsJson = (JSONArray) json.get(JSON_APP_KIT_IDENTIFIERS);
    if (kitsJson != null) {
      // Each element is cast to String, so a non-string entry makes construction throw.
      for (Object kit : kitsJson) {
        kits.add((String) kit);
      }
    }
    _kitBackendIdentifiers = Collections.unmodifiableList(kits);
    _organization = organization;
  }

  /**
   * The apps whose bundle identifier is packageId, in list order.
   */
  public static List<App> getMatchingApps(final String packageId, final List<App> apps) {
    // Returns an empty list when nothing matches. An app whose bundle identifier is null never
    // matches, even when packageId is null.
    final List<App> matching = new LinkedList<App>();
    for (App app : apps) {
      if (app.identifierEquals(packageId)) {
        matching.add(app);
      }
    }
    return matching;
  }

  public String getId() {
    return _id;
  }

  public String getName() {
    return _name;
  }

  public String getPlatform() {
    return _platform;
  }

  public String getBundleIdForDisplay() {
    return _bundleIdentifier;
  }

  public boolean identifierEquals(final String bundleIdentifier) {
    // A null stored identifier never matches, and a null argument matches no stored string.
    return _bundleIdentifier != null && _bundleIdentifier.equals(bundleIdentifier);
  }

  public Organization getOrganization() {
    return _organization;
  }

  public Collection<String> getKitBackendIdentifiers() {
    return _kitBackendIdentifiers;
  }

  /**
   * Absent when the app has no icon or its URL does not parse.
   */
  public Optional<URL> getIconUrl() {
    if (_iconUrl == null) {
      return Optional.absent();
    }
    try {
      // Nothing is cached, so each call parses again and logs again on failure.
      return Optional.of(new URL(_iconUrl));
    } catch (MalformedURLException e) {
      DeveloperTools.logW("Crashlytics could not read the icon URL of " + this, e);
      return Optional.absent();
    }
  }

  /**
   * Fetches the icon; null when there is none or it can't be read.
   */
  public Image getIconImageOrNull() {
    final Optional<URL> url = getIconUrl();
    if (url.isPresent()) {
      try {
        // Blocks while the URL is read. ImageIO.read also returns null when no registered reader
        // can decode the data, so an unsupported format gives null without a log.
        return ImageIO.read(url.get());
      } catch (IOException e) {
        DeveloperTools.logW("Crashlytics could not load the icon of " + this, e);
      }
    }
    return null;
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof App)) {
      return false;
    }
    final App other = (App) o;
    // Name, platform, bundle identifier and kits are ignored, so entries differing only in those
    // compare equal.
    return Objects.equal(_id, other._id) && Objects.equal(_organization, other._organization);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields as equals, so equal apps land in the same hash bucket.
    return Objects.hashCode(_id, _organization);
  }

  @Override
  public String toString() {
    // Used in the log messages above; a null name or bundle identifier prints as "null".
    return _name + " (" + _bundleIdentifier + ")";
  }
}
