// Stand-in for the IDE: the running application, with exit and restart.
package com.intellij.openapi.application.ex;

public class ApplicationManagerEx {
  private static final ApplicationEx APPLICATION = new ApplicationEx();

  public static ApplicationEx getApplicationEx() {
    return APPLICATION;
  }
}
