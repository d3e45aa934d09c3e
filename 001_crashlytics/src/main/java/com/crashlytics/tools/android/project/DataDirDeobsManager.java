package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.FileUtils;
import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * Keeps deobfuscation files in the project's data directory: "deobs/&lt;build id&gt;.txt", each
 * with "&lt;build id&gt;.properties" naming its obfuscator. Uploaded files move to
 * "deobs_uploaded".
 */
public class DataDirDeobsManager implements DeobfuscationManager {

  /**
   * getInfoFile cuts this suffix off by length, so it must remain the ending of every stored file
   * name.
   */
  public static final String DEOBS_EXTENSION = ".txt";
  public static final String INFO_EXTENSION = ".properties";
  /**
   * The properties keys; DeobsUploader reads these same keys back to fill its upload parameters.
   */
  public static final String KEY_BUILD_ID = "buildId";
  public static final String KEY_OBFUSCATOR = "obfuscator";
  public static final String KEY_OBFUSCATOR_VERSION = "obfuscatorVersion";

  private final AndroidProject _project;
  private final BuildIdReader _buildIdReader;

  public DataDirDeobsManager(AndroidProject project, BuildIdReader buildIdReader) {
    _project = project;
    _buildIdReader = buildIdReader;
  }

  @Override
  public File getDeobfuscationStorageDirectory() {
    return new File(_project.getDataDirectory(), AndroidProject.DEOBS_STORAGE_DIR);
  }

  @Override
  public File getDeobfuscationDirectory() {
    return new File(_project.getDataDirectory(), AndroidProject.DEOBS_SUBDIR);
  }

  @Override
  public List<File> getDeobfuscationFiles() throws IOException {
    File[] files = getDeobfuscationDirectory().listFiles();
    List<File> deobsFiles = new ArrayList<File>();
    // listFiles returns null when the folder is missing or unreadable, and that gives an empty
    // list.
    if (files != null) {
      // Files sort by path, which gives a stable upload order across calls.
      Arrays.sort(files);
      for (File file : files) {
        if (file.getName().endsWith(DEOBS_EXTENSION)) {
          deobsFiles.add(file);
        }
      }
    }
    return deobsFiles;
  }

  @Override
  public boolean hasCachedDeobfuscationFiles() {
    try {
      // A failure while listing counts as having no cached files.
      return !getDeobfuscationFiles().isEmpty();
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * @throws IOException when the project has no build id (its resources were not generated).
   */
  @Override
  public void storeDeobfuscationFile(File deobsFile, String obfuscatorId, String obfuscatorVersion) throws IOException {
    // The id is read on each call, so a file is filed under whichever build is current when it is
    // stored.
    UUID buildId = _buildIdReader.getBuildId();
    if (buildId == null) {
      throw new IOException("Crashlytics found no build id for " + _project.getRootPath()
          + "; generate the resource file first.");
    }
    File directory = getDeobfuscationDirectory();
    FileUtils.verifyDirectory(directory);
    // A second store for the same build overwrites the earlier copy, and the properties write
    // below replaces its info.
    org.apache.commons.io.FileUtils.copyFile(deobsFile, new File(directory, buildId + DEOBS_EXTENSION));
    Properties info = new Properties();
    info.setProperty(KEY_BUILD_ID, buildId.toString());
    info.setProperty(KEY_OBFUSCATOR, obfuscatorId);
    info.setProperty(KEY_OBFUSCATOR_VERSION, obfuscatorVersion);
    PropertiesUtils.write(getInfoFile(new File(directory, buildId + DEOBS_EXTENSION)), info, null);
    DeveloperTools.logD("Stored deobfuscation file for build " + buildId + " in " + directory);
  }

  /**
   * The properties file beside a stored deobfuscation file.
   */
  public static File getInfoFile(File deobsFile) {
    String name = deobsFile.getName();
    // Precondition: the name ends with DEOBS_EXTENSION, because the suffix is cut by length
    // without being checked. For example, "abc.txt" gives "abc.properties" in the same folder.
    return new File(deobsFile.getParentFile(),
        name.substring(0, name.length() - DEOBS_EXTENSION.length()) + INFO_EXTENSION);
  }
}
