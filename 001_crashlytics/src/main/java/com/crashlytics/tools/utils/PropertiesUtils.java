package com.crashlytics.tools.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Reading and writing properties files.
 */
public class PropertiesUtils {

  public static Properties read(File file) throws IOException {
    Properties properties = new Properties();
    InputStream in = new FileInputStream(file);
    try {
      properties.load(in);
    } finally {
      in.close();
    }
    return properties;
  }

  /**
   * Replaces the file with the given properties, headed by the comment.
   */
  public static void write(File file, Properties properties, String comment) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      properties.store(out, comment);
    } finally {
      out.close();
    }
  }

  /**
   * Sets the given properties in the file, keeping the other properties it already holds.
   */
  public static void injectPropertyInFile(File file, Properties properties, String comment) throws IOException {
    Properties merged = file.exists() ? read(file) : new Properties();
    merged.putAll(properties);
    write(file, merged, comment);
  }

  /**
   * "{a=1, b=2}", keys sorted.
   */
  public static String toString(Properties properties) {
    return new TreeMap<Object, Object>(properties).toString();
  }
}
