/*
 * Adapts an Android project built with Gradle to the AndroidBuildHandler callbacks, where only the
 * resource update does work: it runs a BuildSecretMaintainer, made once in the constructor from
 * the project's API key, build secret and properties path. The build-event and clean callbacks do
 * nothing, and updateBuildResources returns null rather than ResourceUpdateData.
 */
package com.crashlytics.tools.intellij.core;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.AndroidBuildHandler;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.BuildSecretMaintainer;
import com.crashlytics.tools.android.project.ResourceUpdateData;

import java.io.IOException;

public class AndroidGradleBuildHandler implements AndroidBuildHandler {

  private final AndroidProject _project;
  private final BuildSecretMaintainer _buildSecretMaintainer;

  public AndroidGradleBuildHandler(WebApi api, AndroidProject androidProject) {
    _buildSecretMaintainer = new BuildSecretMaintainer(api, androidProject.getApiKey(), androidProject.getBuildSecret(), androidProject.getPropertiesPath());
    _project = androidProject;
  }

  @Override
  public void notifyBuildEvent() {
    /* Not used by Gradle projects */
  }

  @Override
  public ResourceUpdateData updateBuildResources() throws IOException {
    DeveloperTools.logD("AndroidGradleBuildHandler - Maintaining build secret");
    // An IOException from the maintainer propagates to the caller.
    _buildSecretMaintainer.maintainBuildSecret();
    return null;
  }

  @Override
  public void cleanBuildResources() {
    /* Not used by Gradle projects */
  }
}
