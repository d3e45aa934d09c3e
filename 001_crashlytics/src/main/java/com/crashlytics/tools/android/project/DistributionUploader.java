package com.crashlytics.tools.android.project;

import com.crashlytics.api.AppRelease;
import com.crashlytics.api.DistributionData;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.ApkUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Sends a built APK to the web service for beta distribution. The release is named by the build
 * properties the APK carries (assets/crashlytics-build.properties).
 */
public class DistributionUploader {
  private final WebApi _api;

  public DistributionUploader(WebApi api) {
    _api = api;
  }

  /**
   * @return true when the service took the distribution; false when the APK has no build
   *     properties or the service refused it.
   */
  public boolean uploadDistribution(String path, String apiKey, String buildSecret) throws Exception {
    File apk = new File(path);
    AppRelease release = ApkUtils.readBuildPropertiesFromApk(apk);
    if (release == null) {
      DeveloperTools.logW("Crashlytics found no build properties in " + apk
          + "; was it built with betaDistributionEnabled?", null);
      return false;
    }
    DeveloperTools.logD("Uploading distribution " + release);
    DistributionData data = new DistributionData(apk, TimeUnit.MILLISECONDS.toSeconds(apk.lastModified()));
    return _api.createDistribution(apiKey, buildSecret, release, data, false);
  }
}
