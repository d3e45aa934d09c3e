// Stand-in for the IDE: the IDE's build number, such as 133.696.
package com.intellij.openapi.util;

public class BuildNumber {
  private final int _baselineVersion;
  private final int _buildNumber;

  public BuildNumber(int baselineVersion, int buildNumber) {
    _baselineVersion = baselineVersion;
    _buildNumber = buildNumber;
  }

  public int getBaselineVersion() {
    return _baselineVersion;
  }

  public int getBuildNumber() {
    return _buildNumber;
  }
}
