// Stand-in for the IDE: a project is a folder (its modules: see ModuleManager).
package com.intellij.openapi.project;

import com.intellij.util.messages.MessageBus;

import java.io.File;

public class Project {
  private final File _baseDir;
  private final MessageBus _messageBus = new MessageBus();
  private volatile boolean _initialized;

  Project(File baseDir) {
    _baseDir = baseDir.getAbsoluteFile();
  }

  public String getName() {
    return _baseDir.getName();
  }

  public String getBasePath() {
    return _baseDir.getPath();
  }

  /**
   * @return the .ipr file in the folder when there is one, else .idea/misc.xml, as for a
   *         folder-based project
   */
  public String getProjectFilePath() {
    File[] iprs = _baseDir.listFiles((dir, name) -> name.endsWith(".ipr"));
    return iprs != null && iprs.length > 0 ? iprs[0].getPath() : new File(_baseDir, ".idea/misc.xml").getPath();
  }

  public boolean isInitialized() {
    return _initialized;
  }

  /**
   * Open from openProject until closeProject, as initialized is here.
   */
  public boolean isOpen() {
    return _initialized;
  }

  void setInitialized(boolean initialized) {
    _initialized = initialized;
  }

  public MessageBus getMessageBus() {
    return _messageBus;
  }

  @Override
  public String toString() {
    return "Project " + getName() + " (" + _baseDir + ")";
  }
}
