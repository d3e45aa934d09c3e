package com.crashlytics.tools.android.project;

import java.util.Properties;
import java.util.UUID;

/**
 * What one update of the build resources wrote: the build id and the build properties (empty
 * when none were written).
 */
public class ResourceUpdateData {
  private final UUID _buildId;
  private final Properties _buildProperties;

  public ResourceUpdateData(UUID buildId, Properties buildProperties) {
    _buildId = buildId;
    _buildProperties = buildProperties;
  }

  public UUID getBuildId() {
    return _buildId;
  }

  public Properties getBuildProperties() {
    return _buildProperties;
  }
}
