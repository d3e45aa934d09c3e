/*
 * Keeps a project's build secret current. maintainBuildSecret prefers the secret from the web
 * API's organization record and writes whichever secret it ends up with into the properties file
 * under apiSecret. getBuildSecret then returns that value.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.Organization;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class BuildSecretMaintainer {
  
  private String _buildSecret;
  private final File _propertiesPath;
  private WebApi _api;
  private String _apiKey;
  
  public BuildSecretMaintainer(WebApi api, String apiKey, String buildSecret,
      File propertiesPath) {
    _api = api;
    _apiKey = apiKey;
    _buildSecret = buildSecret;
    _propertiesPath = propertiesPath;
  }

  /**
   * Changes the build secret in the local configuration of the project if it has changed
   * remotely.
   * 
   * @throws IOException if reading or writing the local configuration file fails.
   */
  public void maintainBuildSecret() throws IOException {
    // A null API, a missing organization, a null remote secret or an AuthenticationException each
    // leave the constructor's secret in place.
    try {
      if (_api != null) {
        Organization org = _api.getOrg(_apiKey);
        if (org != null) {
          String remoteSecret = org.getBuildSecret();
          if (remoteSecret != null) {
            _buildSecret = remoteSecret;
          }
        }
      }
    } catch (AuthenticationException ignore) {
    }

    // With no secret or no path, nothing is written.
    if (_buildSecret != null && _propertiesPath != null) {
      if (!_propertiesPath.exists()) {
        // A failure to create the file throws IOException out of this method, while a failure to
        // inject the property below is only logged.
        _propertiesPath.createNewFile();
      }

      try {
        Properties props = new Properties();
        props.put("apiSecret", _buildSecret);
        String comment = "Contains API Secret used to validate your application."
            + " Commit to internal source control; avoid making secret public.";
        PropertiesUtils.injectPropertyInFile(_propertiesPath, props, comment);
      } catch (java.io.IOException io) {
        DeveloperTools.logD("Crashlytics was unable to inject property into file: "
            + _propertiesPath);
      }
    }
  }
  
  public String getBuildSecret() {
    return _buildSecret;
  }
}
