package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.proguard.ProguardConfig;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * {@link IntelliJProguardConfig} ignores custom {@code printmapping} directives in
 * ProGuard configuration files and always uses the default mapping file.
 */
public class IntelliJProguardConfig extends ProguardConfig {

  /**
   * Relative path, so new File(...) on it resolves against the JVM working directory; on Unix it
   * reads proguard_logs/mapping.txt.
   */
  public static final String DEFAULT_IJ_PROGUARD_MAPPING = "proguard_logs" + File.separator + "mapping.txt";

  public IntelliJProguardConfig(String configFileName) throws IOException {
    // The parent is given no config files and the version from getProguardVersion(null); the real
    // file is added just below through updateConfig.
    super(
        Collections.<File>emptyList(),
        ProguardConfig.getProguardVersion(null));
    List<File> configFiles = new LinkedList<File>();
    File proguardConfigFile = new File(configFileName);
    if (proguardConfigFile != null) {
      configFiles.add(proguardConfigFile);
      updateConfig(configFiles);
    }
  }

  @Override
  protected String getDefaultMappingsFile() {
    return DEFAULT_IJ_PROGUARD_MAPPING;
  }

  @Override
  public File getDeobfuscationFile() {
    File deobs = super.getDeobfuscationFile();
    File defaultDeobs = new File(DEFAULT_IJ_PROGUARD_MAPPING);
    // File.equals compares pathnames, not file identity, so an absolute path to the same mapping
    // file still triggers the warning.
    if (deobs != null && !deobs.equals(defaultDeobs)) {
      DeveloperTools.logW("ProGuard config specifies custom -printmapping output, but ADT will ignore this directive.", null);
    }
    return defaultDeobs;
  }
}
