package com.crashlytics.api;

import com.crashlytics.tools.android.DeveloperTools;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.simple.JSONObject;

/**
 * What the kit service tells of a kit: its identifier (the package name), latest release, name,
 * description, where its keys are provisioned and, optionally, the Maven artifact to use.
 */
public class KitDetail {

  /**
   * Where a kit's artifact is published.
   */
  public static class MavenArtifact {
    public final String groupId;
    public final String artifactId;
    public final String repository;

    public MavenArtifact(final JSONObject json) {
      groupId = (String) json.get("group_id");
      artifactId = (String) json.get("artifact_id");
      repository = (String) json.get("repository");
    }
  }

  public final String identifier;
  public final String latestReleaseIdentifier;
  public final String name;
  public final String description;
  /**
   * Null when the kit names none.
   */
  public final URL keyProvisioningDashboardUrl;
  /**
   * Null when the kit keeps the artifact it was defined with.
   */
  public final MavenArtifact mavenArtifact;

  public KitDetail(final JSONObject json) {
    identifier = (String) json.get("identifier");
    latestReleaseIdentifier = (String) json.get("latest_release_identifier");
    name = (String) json.get("name");
    description = (String) json.get("description");
    keyProvisioningDashboardUrl = toUrlOrNull((String) json.get("key_provisioning_dashboard_url"));
    final JSONObject artifact = (JSONObject) json.get("maven_artifact");
    mavenArtifact = artifact == null ? null : new MavenArtifact(artifact);
  }

  private static URL toUrlOrNull(final String url) {
    if (url != null) {
      try {
        return new URL(url);
      } catch (MalformedURLException e) {
        DeveloperTools.logW("Crashlytics could not read the kit's dashboard URL " + url, e);
      }
    }
    return null;
  }
}
