package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.DeveloperTools;

import java.io.File;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the build id from the string resource file the tools generate
 * (res/values/com_crashlytics_export_strings.xml).
 */
public class XmlBuildIdReader implements BuildIdReader {

  /**
   * The name of the string resource that holds the build id in the app.
   */
  public static final String BUILD_ID_RESOURCE_NAME = "com.crashlytics.android.build_id";

  protected final File _resourceFile;

  protected XmlBuildIdReader(File resourceFile) {
    _resourceFile = resourceFile;
  }

  public static XmlBuildIdReader create(File resourceFile) {
    return new XmlBuildIdReader(resourceFile);
  }

  /**
   * @return the id in the file, or null when the file is missing, unreadable or holds none.
   */
  @Override
  public UUID getBuildId() {
    if (!_resourceFile.isFile()) {
      return null;
    }
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      NodeList strings = factory.newDocumentBuilder().parse(_resourceFile).getElementsByTagName("string");
      for (int i = 0; i < strings.getLength(); i++) {
        Element string = (Element) strings.item(i);
        if (BUILD_ID_RESOURCE_NAME.equals(string.getAttribute("name"))) {
          return UUID.fromString(string.getTextContent().trim());
        }
      }
    } catch (Exception e) {
      DeveloperTools.logW("Crashlytics could not read the build id in " + _resourceFile, e);
    }
    return null;
  }
}
