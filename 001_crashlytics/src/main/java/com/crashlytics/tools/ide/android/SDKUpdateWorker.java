/*
 * Runs in the background to keep the Crashlytics SDK current in each IDE project. After the
 * startup delay it updates every project that already has a Crashlytics jar. It then loops once an
 * hour: it groups projects by API key, downloads once per key, and updates that key's projects
 * only if the download reports success. Failures are logged for each project or key, so one error
 * does not stop the rest. An interrupt during either sleep restores the interrupt flag and ends
 * the thread.
 */
package com.crashlytics.tools.ide.android;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.SDKManager;
import com.crashlytics.tools.ide.IdeProject;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SDKUpdateWorker implements Runnable {

  /**
   * 60 * 60 * 1000 = 3,600,000 ms between download checks.
   */
  private final long CHECK_FOR_UPDATES_INTERVAL = 60 * 60 * 1000; // 1 hr

  private final AndroidIde _ide;
  private final long _startupDelay;

  public SDKUpdateWorker(AndroidIde ide, long startupDelay) {
    _ide = ide;
    _startupDelay = startupDelay;
  }

  void localUpdates(Collection<IdeProject> projectsToUpdate) {
    for (IdeProject proj : projectsToUpdate) {
      File crashlyticsJar = _ide.findCrashlyticsJar(proj);
      // Projects without a Crashlytics jar are left untouched.
      if (crashlyticsJar != null) {
        try {
          _ide.updateSdk(proj, crashlyticsJar);
        } catch (Exception e) {
          DeveloperTools.logE("An error occurred checking for SDK updates for "
              + proj.getName() + " at " + crashlyticsJar, e);
        }
      }
    }
  }

  /**
   * Grouping means a shared key is downloaded once. For example, three projects with two keys make
   * two download calls.
   */
  void downloadAndUpdate() {
    Map<String /* apiKey */, List<IdeProject>> apiKeys =
        new HashMap<String, List<IdeProject>>();
    for (IdeProject proj : _ide.getProjects()) {
      String apiKey = _ide.getApiKey(proj);
      if (!apiKeys.containsKey(apiKey)) {
        apiKeys.put(apiKey, new LinkedList<IdeProject>());
      }
      apiKeys.get(apiKey).add(proj);
    }

    SDKManager sdkManager = _ide.getSdkManager();
    for (String apiKey : apiKeys.keySet()) {
      try {
        // Projects whose key is null are still grouped, under the null key, but no download is
        // tried for them.
        if (apiKey != null) {
          boolean downloaded = sdkManager.downloadUpdate(DeveloperTools.getWebApi(), apiKey);
          if (downloaded) {
            localUpdates(apiKeys.get(apiKey));
          }
        }
      } catch (Exception e) {
        DeveloperTools.logE("There was an error updating the SDK for projects with API key "
            + apiKey, e);
      }
    }
  }

  public void run() {

    try {
      Thread.sleep(_startupDelay);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return;
    }

    // This first pass applies whatever SDK is already present, before any download.
    localUpdates(_ide.getProjects());

    while (true) {
      downloadAndUpdate();
      try {
        Thread.sleep(CHECK_FOR_UPDATES_INTERVAL);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

}
