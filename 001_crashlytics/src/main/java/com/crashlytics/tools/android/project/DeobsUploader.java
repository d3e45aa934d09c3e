package com.crashlytics.tools.android.project;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.PropertiesUtils;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the stored deobfuscation files to the web service and moves each one sent to the storage
 * directory, in place of one of the same name, so it is sent only once.
 */
public class DeobsUploader {

  /**
   * POST, multipart: the file as "deobs", with "build_id", "obfuscator" and
   * "obfuscator_version".
   */
  private static final String MAPPINGS_PATH = "/api/v2/keys/%s/platforms/android/mappings";
  private static final String FILE_PARAM = "deobs";

  private final WebApi _api;

  public DeobsUploader(WebApi api) {
    _api = api;
  }

  /**
   * @return true when every file was sent.
   */
  public boolean uploadDeobfuscationFiles(DeobfuscationManager manager, String apiKey) throws IOException {
    boolean allSent = true;
    URL url = new URL(_api.getBaseApiUrl() + String.format(MAPPINGS_PATH, apiKey));
    for (File file : manager.getDeobfuscationFiles()) {
      File infoFile = DataDirDeobsManager.getInfoFile(file);
      Map<String, String> params = new HashMap<String, String>();
      if (infoFile.exists()) {
        Map<String, String> info = Maps.fromProperties(PropertiesUtils.read(infoFile));
        params.put("build_id", info.get(DataDirDeobsManager.KEY_BUILD_ID));
        params.put("obfuscator", info.get(DataDirDeobsManager.KEY_OBFUSCATOR));
        params.put("obfuscator_version", info.get(DataDirDeobsManager.KEY_OBFUSCATOR_VERSION));
      }
      DeveloperTools.logD("Uploading deobfuscation file " + file);
      if (_api.sendFile(url, file, "text/plain", FILE_PARAM, params)) {
        File storage = manager.getDeobfuscationStorageDirectory();
        // A mapping stored again for a build already sent replaces the copy sent before.
        org.apache.commons.io.FileUtils.deleteQuietly(new File(storage, file.getName()));
        org.apache.commons.io.FileUtils.moveFileToDirectory(file, storage, true);
        if (infoFile.exists()) {
          org.apache.commons.io.FileUtils.deleteQuietly(new File(storage, infoFile.getName()));
          org.apache.commons.io.FileUtils.moveFileToDirectory(infoFile, storage, true);
        }
      } else {
        allSent = false;
      }
    }
    return allSent;
  }
}
