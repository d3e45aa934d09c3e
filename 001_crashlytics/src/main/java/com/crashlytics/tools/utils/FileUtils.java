package com.crashlytics.tools.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * File and stream helpers; text is read as UTF-8.
 */
public class FileUtils {

  public static String fileToString(File file) throws IOException {
    return org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
  }

  /**
   * Reads the whole stream; it is left open. A read failure is thrown unchecked.
   */
  public static String streamToString(InputStream stream) {
    try {
      return IOUtils.toString(stream, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Turns a zero-based line and column (a line break of "\r\n" counts once, as XML parsers count
   * it) into the character offset in the stream's text.
   *
   * @return the offset, or -1 when the text has no such position.
   */
  public static int characterOffset(InputStream stream, int line, int column) throws IOException {
    final String text = IOUtils.toString(stream, StandardCharsets.UTF_8);
    int currentLine = 0;
    int currentColumn = 0;
    for (int i = 0; i < text.length(); i++) {
      if (currentLine == line && currentColumn == column) {
        return i;
      }
      char c = text.charAt(i);
      if (c == '\n' || (c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n'))) {
        currentLine++;
        currentColumn = 0;
      } else if (c != '\r') {
        currentColumn++;
      }
    }
    return (currentLine == line && currentColumn == column) ? text.length() : -1;
  }

  /**
   * The line separator the text uses: "\r\n" when the first '\r' is followed by the first '\n',
   * else "\n" if present, else "\r" if present, else the platform's.
   */
  public static String getLineSeparator(String text) {
    final int n = text.indexOf('\n');
    final int r = text.indexOf('\r');
    if (n < 0) {
      return r < 0 ? System.getProperty("line.separator") : "\r";
    }
    return (r >= 0 && n == r + 1) ? "\r\n" : "\n";
  }

  /**
   * "com.example.MyApp" gives "MyApp".
   */
  public static String unqualifiedClassname(String className) {
    return className.substring(className.lastIndexOf('.') + 1);
  }

  /**
   * A stable name for a directory, usable as a file name: the SHA-1 of its absolute path.
   */
  public static String getIdentifier(File directory) {
    return DigestUtils.sha1Hex(directory.getAbsoluteFile().toPath().normalize().toString());
  }

  /**
   * Creates the directory (and its parents) if missing; throws if it cannot, or if a file stands
   * there.
   */
  public static void verifyDirectory(File directory) throws IOException {
    org.apache.commons.io.FileUtils.forceMkdir(directory);
  }
}
