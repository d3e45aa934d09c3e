// Stand-in for the IDE: a file or folder on disk, read as it is now (so refresh has nothing to do).
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;

public class VirtualFile {
  private final File _file;

  VirtualFile(File file) {
    _file = file.getAbsoluteFile();
  }

  public String getName() {
    return _file.getName();
  }

  /**
   * Uses the platform's separator, while the IDE's getPath always uses forward slashes.
   */
  public String getPath() {
    return _file.getPath();
  }

  public String getCanonicalPath() {
    try {
      return _file.getCanonicalPath();
    } catch (IOException e) {
      return _file.getPath();
    }
  }

  public VirtualFile getParent() {
    File parent = _file.getParentFile();
    return parent == null ? null : new VirtualFile(parent);
  }

  public VirtualFile[] getChildren() {
    File[] files = _file.listFiles();
    if (files == null) {
      return new VirtualFile[0];
    }
    VirtualFile[] children = new VirtualFile[files.length];
    for (int i = 0; i < files.length; i++) {
      children[i] = new VirtualFile(files[i]);
    }
    return children;
  }

  public VirtualFile findChild(String name) {
    File child = new File(_file, name);
    return child.exists() ? new VirtualFile(child) : null;
  }

  /**
   * Does nothing, since every call here reads the disk directly.
   */
  public void refresh(boolean asynchronous, boolean recursive) {
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VirtualFile && ((VirtualFile) o)._file.equals(_file);
  }

  @Override
  public int hashCode() {
    return _file.hashCode();
  }

  @Override
  public String toString() {
    return "file://" + _file.getPath();
  }
}
