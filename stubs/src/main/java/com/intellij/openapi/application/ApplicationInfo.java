// Stand-in for the IDE: names and numbers the IDE stand-in itself.
package com.intellij.openapi.application;

import com.intellij.openapi.util.BuildNumber;

public class ApplicationInfo {
  private static final ApplicationInfo INSTANCE = new ApplicationInfo();

  public static ApplicationInfo getInstance() {
    return INSTANCE;
  }

  public String getVersionName() {
    return "IDE Stand-in";
  }

  public String getMajorVersion() {
    return "1";
  }

  public String getMinorVersion() {
    return "0";
  }

  public BuildNumber getBuild() {
    return new BuildNumber(1, 0);
  }
}
