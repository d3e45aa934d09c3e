/*
 * Reads a project's package name and icon once, at construction, and returns them as this IDE
 * project's id and icon. Subclasses supply the name, which toString also returns.
 */
package com.crashlytics.tools.ide.android;

import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.ide.IdeProject;

import java.io.File;

/**
 * Base class for implementations of Ide Project.
 */
public abstract class AndroidIdeProject implements IdeProject {

  private final String _packageId;
  private final File _icon;
  
  public AndroidIdeProject(AndroidProject proj) {
    _packageId = proj.getPackageName();
    _icon = proj.getIcon();
  }
  
  @Override public String getId() {
    return _packageId;
  }
  
  @Override public File getIcon() {
    return _icon;
  }
  
  @Override public String toString() {
    return getName();
  }
}
