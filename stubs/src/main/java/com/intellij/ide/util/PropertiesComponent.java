// Stand-in for the IDE: its settings, kept in the file named by system property ide.properties.file.
package com.intellij.ide.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesComponent {
  public static final String FILE_PROPERTY = "ide.properties.file";

  private static PropertiesComponent _instance;

  private final File _file;
  private final Properties _values = new Properties();

  private PropertiesComponent(File file) {
    _file = file;
    if (file.exists()) {
      try (InputStream in = new FileInputStream(file)) {
        _values.load(in);
      } catch (IOException e) {
        throw new IllegalStateException("Cannot read " + file, e);
      }
    }
  }

  /**
   * @return the settings kept in the file named by ide.properties.file, by default
   *         ~/.ide-stand-in.properties
   */
  public static synchronized PropertiesComponent getInstance() {
    if (_instance == null) {
      String path = System.getProperty(FILE_PROPERTY,
          new File(System.getProperty("user.home"), ".ide-stand-in.properties").getPath());
      _instance = new PropertiesComponent(new File(path));
    }
    return _instance;
  }

  public synchronized String getValue(String name) {
    return _values.getProperty(name);
  }

  public synchronized String getOrInit(String name, String defaultValue) {
    if (!_values.containsKey(name)) {
      setValue(name, defaultValue);
    }
    return getValue(name);
  }

  /**
   * Stores the value at once; a null value removes the setting.
   */
  public synchronized void setValue(String name, String value) {
    if (value == null) {
      _values.remove(name);
    } else {
      _values.setProperty(name, value);
    }
    File parent = _file.getAbsoluteFile().getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    // Every call rewrites the whole file at once, whereas the IDE's component keeps values in
    // memory and saves them along with its other settings.
    try (OutputStream out = new FileOutputStream(_file)) {
      _values.store(out, "IDE stand-in settings");
    } catch (IOException e) {
      throw new IllegalStateException("Cannot write " + _file, e);
    }
  }
}
