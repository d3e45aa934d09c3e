// Stand-in for the IDE: the running application.
package com.intellij.openapi.application;

import com.intellij.openapi.application.ex.ApplicationManagerEx;

public class ApplicationManager {
  public static Application getApplication() {
    return ApplicationManagerEx.getApplicationEx();
  }
}
