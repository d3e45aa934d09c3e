// Stand-in for the IDE: fetches a plugin jar and puts it over the plugin's jar for the next start.
package com.intellij.openapi.updateSettings.impl;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.extensions.PluginId;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipFile;

public class PluginDownloader {
  private final String _pluginId;
  private final String _url;
  private final String _version;
  private File _file;

  public PluginDownloader(String pluginId, String url, String version) {
    _pluginId = pluginId;
    _url = url;
    _version = version;
  }

  /**
   * @return whether the build was fetched and reads as a jar
   */
  public boolean prepareToInstall() throws IOException {
    IdeaPluginDescriptor plugin = PluginManager.getPlugin(PluginId.getId(_pluginId));
    if (plugin == null || !plugin.getPath().isFile()) {
      return false;
    }
    _file = new File(plugin.getPath().getParentFile(), plugin.getPath().getName() + "." + _version + ".download");
    try (InputStream in = new URL(_url).openStream()) {
      Files.copy(in, _file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    try (ZipFile zip = new ZipFile(_file)) {
      return zip.getEntry("META-INF/plugin.xml") != null;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Moves the fetched jar in place of the plugin's jar; the running IDE keeps the old one open.
   */
  public void install() throws IOException {
    File jar = PluginManager.getPlugin(PluginId.getId(_pluginId)).getPath();
    Files.move(_file.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }
}
