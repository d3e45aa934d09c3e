package com.crashlytics.tools.android;

import com.crashlytics.api.Software;
import com.crashlytics.api.WebApi;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Keeps a downloaded copy of the SDK jar for each API key ("&lt;cache&gt;/&lt;api key&gt;/"
 * crashlytics.jar, with its version beside it) and copies it into projects.
 */
public class SDKManager {
  private static final String VERSION_FILE = "version.txt";

  private final File _cacheDir;

  public SDKManager(File cacheDir) {
    _cacheDir = cacheDir;
  }

  private File getCachedSDK(String apiKey) {
    return new File(new File(_cacheDir, apiKey), DeveloperTools.CRASHLYTICS_JAR);
  }

  public boolean isSdkAvailable(String apiKey) {
    return getCachedSDK(apiKey).isFile();
  }

  public void updateCachedSDK(WebApi api, String apiKey) throws IOException {
    downloadUpdate(api, apiKey);
  }

  /**
   * Downloads the SDK when the web service offers a version other than the cached one.
   *
   * @return true when a new jar was downloaded.
   */
  public boolean downloadUpdate(WebApi api, String apiKey) throws IOException {
    File jar = getCachedSDK(apiKey);
    File versionFile = new File(jar.getParentFile(), VERSION_FILE);
    String current = jar.isFile() && versionFile.isFile()
        ? FileUtils.readFileToString(versionFile, StandardCharsets.UTF_8) : null;
    Software sdk = api.getAndroidSDK(apiKey, current);
    if (sdk == null || sdk.getDownloadUrl() == null || sdk.getLatestVersion().equals(current)) {
      return false;
    }
    File download = new File(jar.getParentFile(), jar.getName() + ".download");
    FileUtils.forceMkdir(jar.getParentFile());
    if (!api.downloadFile(new URL(sdk.getDownloadUrl()), download)) {
      return false;
    }
    FileUtils.copyFile(download, jar);
    FileUtils.deleteQuietly(download);
    FileUtils.writeStringToFile(versionFile, sdk.getLatestVersion(), StandardCharsets.UTF_8);
    DeveloperTools.logD("Downloaded SDK " + sdk.getLatestVersion() + " for API key " + apiKey);
    return true;
  }

  /**
   * @return false when no SDK is cached for the key; true once it is copied to the target.
   */
  public boolean copyCachedSDK(String apiKey, PersistedSDK target) throws IOException {
    if (!isSdkAvailable(apiKey)) {
      return false;
    }
    FileUtils.copyFile(getCachedSDK(apiKey), target.getLocation());
    return true;
  }
}
