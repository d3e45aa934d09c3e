/*
 * Prepares, cleans up and announces a build for one Android project. updateBuildResources always
 * refreshes the build ID; with beta distribution on, it also refreshes the build secret and writes
 * build properties taken from the manifest. cleanBuildResources removes those resources, and
 * notifyBuildEvent sends the build ID and current secret to the web API. The short constructor
 * wires the default managers from the project's resource file, API key, secret, properties path
 * and assets directory.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.NumberUtils;

import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

public class DefaultAndroidBuildHandler implements AndroidBuildHandler {

  public static final String DEFAULT_VERSION_CODE = "0";
  public static final String DEFAULT_VERSION_NAME = "0.0";

  protected final AndroidProject _project;
  private final BuildIdManager _buildIdManager;
  private final BuildSecretMaintainer _buildSecretMaintainer;
  private final BuildPropertiesManager _buildPropertiesManager;
  private WebApi _api;

  public DefaultAndroidBuildHandler(WebApi api, AndroidProject androidProject) {
    this(api, androidProject,
        XmlBuildIdManager.createManager(androidProject.getResourceFile()),
        new BuildSecretMaintainer(api, androidProject.getApiKey(),
            androidProject.getBuildSecret(), androidProject.getPropertiesPath()),
        new AssetsBuildPropertiesManager(androidProject.getAssetsDir()));
  }

  public DefaultAndroidBuildHandler(WebApi api, AndroidProject project,
      BuildIdManager buildIdManager,
      BuildSecretMaintainer buildSecretMaintainer,
      BuildPropertiesManager buildPropertiesManager) {
    _api = api;
    _project = project;
    _buildIdManager = buildIdManager;
    _buildSecretMaintainer = buildSecretMaintainer;
    _buildPropertiesManager = buildPropertiesManager;
  }

  @Override
  public ResourceUpdateData updateBuildResources() throws IOException {
    // Update everything build ID related first.
    UUID buildId = _buildIdManager.updateBuildId();
    // Stays empty in the returned data when beta distribution is off.
    Properties buildProperties = new Properties();

    // If beta distribution is enabled, also maintain the build secret and generate build properties.
    if (_project.isBetaDistributionEnabled()) {
      // Maintain the secret.
      _buildSecretMaintainer.maintainBuildSecret();

      // Obtain updated manifest data.
      final ManifestData manifestData = _project.getManifestData();
      final String appName = _project.getApplicationName();
      final String packageName = _project.getPackageName();
      String versionCode = NumberUtils.toString(manifestData.getVersionCodeOrNull());
      // Null or empty text becomes "0", and below, a null or empty version name becomes "0.0", so
      // the properties always carry both values.
      if (versionCode == null || versionCode.isEmpty()) {
        versionCode = DEFAULT_VERSION_CODE;
      }
      String versionName = manifestData.getVersionName();
      if (versionName == null || versionName.isEmpty()) {
        versionName = DEFAULT_VERSION_NAME;
      }

      // Update build properties using the manager.
      buildProperties = _buildPropertiesManager.updateBuildProperties(buildId.toString(), appName,
          packageName, versionCode, versionName);
    }

    return new ResourceUpdateData(buildId, buildProperties);
  }

  /**
   * Removes the build ID, and the build properties when beta distribution is enabled.
   */
  @Override
  public void cleanBuildResources() {
    _buildIdManager.removeBuildId();
    if (_project.isBetaDistributionEnabled()) {
      _buildPropertiesManager.removeBuildProperties();
    }
  }

  @Override
  public void notifyBuildEvent() {
    try {
      // Sends whatever build ID the manager holds and the secret as last set by
      // maintainBuildSecret, or the constructor's secret if that never ran. Any exception,
      // including one from a null API, is only logged.
      _api.asyncNotifyBuildEvent(_project.getPackageName(), _buildIdManager.getBuildId()
          .toString(), _project.getApiKey(), _buildSecretMaintainer.getBuildSecret(), getDetails());
    } catch (Exception e) {
      // Failures to notify a build event are only logged.
      DeveloperTools.logD("Crashlytics was unable to note a build event");
    }
  }

  /**
   * Extra details sent with the build event. This returns null, and subclasses may override it.
   */
  protected String getDetails() {
    return null;
  }

}
