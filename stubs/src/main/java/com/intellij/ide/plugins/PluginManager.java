// Stand-in for the IDE: the installed plugins are those whose META-INF/plugin.xml is on the class path.
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class PluginManager {
  private static final String PLUGIN_XML = "META-INF/plugin.xml";

  private static List<IdeaPluginDescriptor> _plugins;

  /**
   * @return the plugin with that id, or null when none is installed
   */
  public static IdeaPluginDescriptor getPlugin(PluginId id) {
    for (IdeaPluginDescriptor plugin : getPlugins()) {
      // Ids are compared as strings because this stub's descriptor keeps its id as a String,
      // unlike the IDE, whose descriptor returns a PluginId.
      if (plugin.getPluginId().equals(id.getIdString())) {
        return plugin;
      }
    }
    return null;
  }

  public static synchronized List<IdeaPluginDescriptor> getPlugins() {
    if (_plugins == null) {
      List<IdeaPluginDescriptor> plugins = new ArrayList<IdeaPluginDescriptor>();
      try {
        for (URL url : Collections.list(PluginManager.class.getClassLoader().getResources(PLUGIN_XML))) {
          plugins.add(read(url));
        }
      } catch (Exception e) {
        // One unreadable plugin.xml makes every lookup fail in this stub, unlike the IDE, which
        // reports a broken plugin descriptor and goes on loading the other plugins.
        throw new IllegalStateException("Cannot read the plugins' " + PLUGIN_XML, e);
      }
      _plugins = plugins;
    }
    return _plugins;
  }

  private static IdeaPluginDescriptor read(URL url) throws Exception {
    URLConnection connection = url.openConnection();
    File path = connection instanceof JarURLConnection
        ? new File(((JarURLConnection) connection).getJarFileURL().toURI())
        : Paths.get(url.toURI()).getParent().getParent().toFile();
    Document xml;
    try (InputStream in = connection.getInputStream()) {
      xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
    Element root = xml.getDocumentElement();
    List<String> components = new ArrayList<String>();
    NodeList applicationComponents = root.getElementsByTagName("application-components");
    for (int i = 0; i < applicationComponents.getLength(); i++) {
      NodeList classes = ((Element) applicationComponents.item(i)).getElementsByTagName("implementation-class");
      for (int j = 0; j < classes.getLength(); j++) {
        components.add(classes.item(j).getTextContent().trim());
      }
    }
    List<Map<String, String>> actions = new ArrayList<Map<String, String>>();
    NodeList actionElements = root.getElementsByTagName("action");
    for (int i = 0; i < actionElements.getLength(); i++) {
      Map<String, String> attributes = new LinkedHashMap<String, String>();
      NamedNodeMap nodes = actionElements.item(i).getAttributes();
      for (int j = 0; j < nodes.getLength(); j++) {
        attributes.put(nodes.item(j).getNodeName(), nodes.item(j).getNodeValue());
      }
      actions.add(attributes);
    }
    return new IdeaPluginDescriptor(text(root, "id"), text(root, "name"), text(root, "version"), path,
        components, actions);
  }

  private static String text(Element root, String tag) {
    NodeList nodes = root.getElementsByTagName(tag);
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
  }
}
