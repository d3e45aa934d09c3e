package com.crashlytics.tools.android.proguard;

import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * What a project's ProGuard configuration says about the mapping (deobfuscation) file: the
 * -printmapping output, or the default place when no file names one.
 */
public class ProguardConfig {

  public static final String PROGUARD_ID = "proguard";
  public static final String UNKNOWN_VERSION = "unknown";
  private static final String PRINT_MAPPING = "-printmapping";

  private final String _version;
  private File _printMappingFile;

  public ProguardConfig(List<File> configFiles, String version) throws IOException {
    _version = version;
    updateConfig(configFiles);
  }

  /**
   * The ProGuard version a ProGuard jar names in its manifest, or UNKNOWN_VERSION when there is
   * no jar or it names none.
   */
  public static String getProguardVersion(File proguardJar) {
    if (proguardJar != null) {
      try (JarFile jar = new JarFile(proguardJar)) {
        Manifest manifest = jar.getManifest();
        String version = manifest == null ? null
            : manifest.getMainAttributes().getValue("Implementation-Version");
        if (version != null) {
          return version;
        }
      } catch (IOException e) {
        // An unreadable jar names no version.
      }
    }
    return UNKNOWN_VERSION;
  }

  /**
   * Reads the configuration files again; the last -printmapping with a file wins. A relative
   * file is taken from the directory of the configuration that names it.
   */
  public void updateConfig(List<File> configFiles) throws IOException {
    _printMappingFile = null;
    for (File configFile : configFiles) {
      if (!configFile.isFile()) {
        continue;
      }
      String[] tokens = FileUtils.fileToString(configFile).replaceAll("#[^\r\n]*", "").trim().split("\\s+");
      for (int i = 0; i + 1 < tokens.length; i++) {
        if (PRINT_MAPPING.equals(tokens[i]) && !tokens[i + 1].startsWith("-")) {
          File mapping = new File(tokens[i + 1].replaceAll("^['\"]|['\"]$", ""));
          _printMappingFile = mapping.isAbsolute() ? mapping
              : new File(configFile.getAbsoluteFile().getParentFile(), mapping.getPath());
        }
      }
    }
  }

  /**
   * The mapping file ProGuard writes when no configuration names one.
   */
  protected String getDefaultMappingsFile() {
    return "mapping.txt";
  }

  public File getDeobfuscationFile() {
    return _printMappingFile != null ? _printMappingFile : new File(getDefaultMappingsFile());
  }

  public String getVersion() {
    return _version;
  }
}
