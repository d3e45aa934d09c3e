/*
 * Reads facts out of an APK treated as a zip archive: whether it carries a signature file, and the
 * build properties stored under assets, which become an AppRelease. Failures while reading
 * properties are logged through DeveloperTools with a tag prefix rather than thrown.
 */
package com.crashlytics.tools.utils;

import com.crashlytics.api.AppRelease;
import com.crashlytics.tools.android.DeveloperTools;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class ApkUtils {
  private static final String TAG = "[ApkUtils] ";
  /**
   * Matches whole entry names such as "META-INF/CERT.SF" in any letter case, with \A and \z
   * anchoring both ends.
   */
  private static final Pattern SIGNATURE_FILE_ENTRY_PATTERN = Pattern.compile("\\AMETA-INF/.+\\.SF\\z", Pattern.CASE_INSENSITIVE);

  public static final boolean DEBUG_LOGGING = false;

  public static final boolean isSigned(File apkFile) throws IOException {
    JarFile jarFile = new JarFile(apkFile);
    try {
      // True as soon as any entry matches; the finally block closes the jar even when iteration
      // throws.
      return Iterators.any(Iterators.forEnumeration(jarFile.entries()), new Predicate<JarEntry>() {
        @Override
        public boolean apply(JarEntry input) {
          return SIGNATURE_FILE_ENTRY_PATTERN.matcher(input.getName()).matches();
        }
      });
    } finally {
      jarFile.close();
    }
  }

  public static final AppRelease readBuildPropertiesFromApk(File apkFile) {
    ZipInputStream zin = null;
    Properties buildProperties = new Properties();
    try {
      zin = new ZipInputStream(new FileInputStream(apkFile));
      ZipEntry ze;
      while ((ze = zin.getNextEntry()) != null) {
        if (ze.isDirectory()) {
          // ignore directories
        } else {
          String name = ze.getName();
          if ("assets/crashlytics-build.properties".equals(name)) {
            // Properties.load reads the zip stream only up to the end of this entry, and the break
            // stops at the first match.
            buildProperties.load(zin);
            break;
          }
        }
      }
    } catch (Exception e) {
      // Open or read failures, including a missing file, are logged and end the search, and the
      // method falls through with whatever was loaded.
      logE("Crashlytics could not find assets/crashlytics-build.properties in the APK.", e);
    } finally {
      IOUtils.closeQuietly(zin);
    }

    // Empty properties, from a missing asset, an empty file or an early failure, give null;
    // missing keys pass into AppRelease as null values.
    if (!buildProperties.isEmpty()) {
      final String appName = buildProperties.getProperty("app_name");
      final String packageName = buildProperties.getProperty("package_name");
      final String instanceId = buildProperties.getProperty("build_id");
      final String displayVersion = buildProperties.getProperty("version_name");
      final String buildVersion = buildProperties.getProperty("version_code");
      return new AppRelease(appName, packageName, instanceId, displayVersion, buildVersion);
    }

    return null;
  }


  public static void log(String message) {
  }

  public static void logW(String message, Throwable throwable) {
    DeveloperTools.logW(TAG + message, throwable);
  }

  public static void logE(String message, Throwable throwable) {
    DeveloperTools.logE(TAG + message, throwable);
  }
}
