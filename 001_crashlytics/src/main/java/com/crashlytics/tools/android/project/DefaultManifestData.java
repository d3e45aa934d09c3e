/*
 * Parses the manifest into a DOM once through createManifest and copies everything the getters
 * report into final fields, so later calls read no files. The private constructor walks only
 * direct children: the manifest's attributes and permissions, then the first application element
 * for its class, label, icon, API key meta-data and first launcher activity. Labels and icons are
 * resolved against resDir during construction by resolveString and findIcon, which list or parse
 * resource files themselves. Attributes that are absent or empty read as null.
 */
package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Manifest data read once from an AndroidManifest.xml, with labels and icons looked up in the
 * project's resource folder.
 */
public class DefaultManifestData implements ManifestData {

  /**
   * Attributes are read by namespace URI rather than by prefix. This works only because the parser
   * is made namespace-aware.
   */
  private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  private static final String API_KEY_META_DATA = "com.crashlytics.ApiKey";
  private static final String ACTION_MAIN = "android.intent.action.MAIN";
  private static final String CATEGORY_LAUNCHER = "android.intent.category.LAUNCHER";

  /**
   * Resource folder qualifiers searched for the launcher icon, sharpest first; "" is the
   * unqualified folder.
   */
  private static final List<String> DENSITIES =
      Arrays.asList("-xxxhdpi", "-xxhdpi", "-xhdpi", "-hdpi", "-mdpi", "", "-ldpi");

  private final String _packageName;
  private final Integer _versionCode;
  private final String _versionName;
  private final String _applicationClass;
  private final String _applicationName;
  private final String _mainActivity;
  private final String _apiKey;
  private final File _launcherIcon;
  /**
   * Holds each permission's android:name; a uses-permission with no name adds null to the set.
   */
  private final Set<String> _permissions = new HashSet<String>();

  /**
   * Reads the manifest the provider opens; resDir resolves "@string/" labels and the icon.
   *
   * @throws ManifestData.ManifestIOException if the manifest is missing or is no readable XML.
   */
  public static ManifestData createManifest(ManifestFileProvider provider, File resDir)
      throws ManifestData.ManifestIOException {
    // The stream is closed in finally however parsing ends, and a failure to close is ignored so
    // it cannot hide the result or the parse error.
    InputStream in = provider.getManifestStream();
    try {
      return new DefaultManifestData(parse(in).getDocumentElement(), resDir);
    } catch (ManifestData.ManifestIOException e) {
      throw e;
    } catch (Exception e) {
      // Any other failure, such as malformed XML, becomes a ManifestIOException that names the
      // manifest file.
      throw new ManifestData.ManifestIOException("Crashlytics could not parse the manifest at "
          + provider.getManifestFile(), e);
    } finally {
      try {
        in.close();
      } catch (Exception ignored) {
      }
    }
  }

  private static Document parse(InputStream in) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // Documents that carry a DOCTYPE are rejected outright, so no DTD or external entity is read.
    // This applies to the values files parsed for labels too.
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    DocumentBuilder builder = factory.newDocumentBuilder();
    return builder.parse(in);
  }

  private DefaultManifestData(Element manifest, File resDir) {
    _packageName = emptyToNull(manifest.getAttribute("package"));
    // A versionCode that is not an integer, for example "12a", reads as null rather than failing
    // construction.
    _versionCode = toInteger(android(manifest, "versionCode"));
    _versionName = android(manifest, "versionName");

    for (Element permission : children(manifest, "uses-permission")) {
      _permissions.add(android(permission, "name"));
    }

    String applicationClass = null;
    String applicationName = null;
    String mainActivity = null;
    String apiKey = null;
    File launcherIcon = null;
    // Only direct children of the root count, and any application element after the first is
    // ignored.
    List<Element> applications = children(manifest, "application");
    if (!applications.isEmpty()) {
      Element application = applications.get(0);
      applicationClass = qualify(android(application, "name"));
      applicationName = resolveString(android(application, "label"), resDir);
      launcherIcon = findIcon(android(application, "icon"), resDir);
      for (Element metaData : children(application, "meta-data")) {
        // When several meta-data entries carry the API key name, the last one wins.
        if (API_KEY_META_DATA.equals(android(metaData, "name"))) {
          apiKey = android(metaData, "value");
        }
      }
      for (Element activity : children(application, "activity")) {
        // The null check keeps the first launcher activity in document order.
        if (mainActivity == null && isLauncher(activity)) {
          mainActivity = qualify(android(activity, "name"));
        }
      }
    }
    _applicationClass = applicationClass;
    _applicationName = applicationName;
    _mainActivity = mainActivity;
    _apiKey = apiKey;
    _launcherIcon = launcherIcon;
  }

  private static boolean isLauncher(Element activity) {
    for (Element filter : children(activity, "intent-filter")) {
      boolean main = false;
      boolean launcher = false;
      for (Element action : children(filter, "action")) {
        main |= ACTION_MAIN.equals(android(action, "name"));
      }
      for (Element category : children(filter, "category")) {
        launcher |= CATEGORY_LAUNCHER.equals(android(category, "name"));
      }
      // The main action and the launcher category must sit in the same intent-filter. An action in
      // one filter and the category in another does not count.
      if (main && launcher) {
        return true;
      }
    }
    return false;
  }

  /**
   * ".MyApp" and "MyApp" are relative to the package; "com.example.MyApp" stays.
   */
  private String qualify(String className) {
    // With no package known, the name is returned as written, unqualified.
    if (className == null || _packageName == null) {
      return className;
    }
    if (className.startsWith(".")) {
      return _packageName + className;
    }
    // With package com.example, "MyApp" becomes "com.example.MyApp", while "a.B" has a dot and
    // stays "a.B".
    return className.contains(".") ? className : _packageName + "." + className;
  }

  /**
   * "@string/app_name" gives that string from res/values; other text is returned as it is.
   */
  private static String resolveString(String value, File resDir) {
    if (value == null || !value.startsWith("@string/")) {
      return value;
    }
    String name = value.substring("@string/".length());
    // Only the unqualified values folder is searched, not its qualified variants. Files are
    // visited in listFiles order, and the first match wins.
    File[] valueFiles = new File(resDir, "values").listFiles();
    if (valueFiles != null) {
      for (File file : valueFiles) {
        if (!file.getName().endsWith(".xml")) {
          continue;
        }
        try (InputStream in = new FileInputStream(file)) {
          for (Element string : children(parse(in).getDocumentElement(), "string")) {
            if (name.equals(string.getAttribute("name"))) {
              // getTextContent returns the raw text, so an empty string element yields an empty
              // label, not null.
              return string.getTextContent();
            }
          }
        } catch (Exception e) {
          // An unreadable values file holds no usable label; the others are still searched.
        }
      }
    }
    // A missing folder or no match yields null, not the reference text.
    return null;
  }

  /**
   * "@drawable/ic_launcher" or "@mipmap/ic_launcher" gives the sharpest such image in resDir.
   */
  private static File findIcon(String value, File resDir) {
    if (value == null || !value.startsWith("@") || !value.contains("/")) {
      return null;
    }
    // For "@mipmap/ic_launcher", type is "mipmap" and name is "ic_launcher", so folders from
    // mipmap-xxxhdpi down to mipmap-ldpi are tried in DENSITIES order.
    String type = value.substring(1, value.indexOf('/'));
    String name = value.substring(value.indexOf('/') + 1);
    for (String density : DENSITIES) {
      File[] files = new File(resDir, type + density).listFiles();
      if (files != null) {
        for (File file : files) {
          // Matching the name plus a dot accepts any extension, such as ic_launcher.png, but
          // rejects ic_launcher_round.png. Within one folder, the first such file listed is taken.
          if (file.getName().startsWith(name + ".")) {
            return file;
          }
        }
      }
    }
    return null;
  }

  private static List<Element> children(Element parent, String tag) {
    List<Element> result = new ArrayList<Element>();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      // Text nodes, other tags and deeper descendants are skipped.
      if (nodes.item(i) instanceof Element && tag.equals(((Element) nodes.item(i)).getTagName())) {
        result.add((Element) nodes.item(i));
      }
    }
    return result;
  }

  private static String android(Element element, String attribute) {
    return emptyToNull(element.getAttributeNS(ANDROID_NS, attribute));
  }

  private static String emptyToNull(String value) {
    return value == null || value.isEmpty() ? null : value;
  }

  private static Integer toInteger(String value) {
    try {
      // Surrounding spaces are trimmed first; text that is not numeric or lies outside int range
      // gives null.
      return value == null ? null : Integer.valueOf(value.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @Override
  public String getMainActivity() {
    return _mainActivity;
  }

  @Override
  public String getApplicationClass() {
    return _applicationClass;
  }

  @Override
  public String getApiKey() {
    return _apiKey;
  }

  @Override
  public boolean usesPermission(String permission) {
    return _permissions.contains(permission);
  }

  @Override
  public String getPackageName() {
    return _packageName;
  }

  @Override
  public String getApplicationName() {
    return _applicationName;
  }

  @Override
  public File getLauncherIcon() {
    return _launcherIcon;
  }

  @Override
  public Integer getVersionCodeOrNull() {
    return _versionCode;
  }

  @Override
  public String getVersionName() {
    return _versionName;
  }
}
