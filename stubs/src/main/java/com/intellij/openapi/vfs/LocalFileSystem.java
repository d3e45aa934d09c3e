// Stand-in for the IDE: the local disk as virtual files.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;

public class LocalFileSystem {
  private static final LocalFileSystem INSTANCE = new LocalFileSystem();

  public static LocalFileSystem getInstance() {
    return INSTANCE;
  }

  /**
   * @return the file, or null when it does not exist
   */
  public VirtualFile findFileByIoFile(File file) {
    return file.exists() ? new VirtualFile(file) : null;
  }

  public VirtualFile refreshAndFindFileByIoFile(File file) {
    return findFileByIoFile(file);
  }

  public VirtualFile createChildDirectory(Object requestor, VirtualFile parent, String name) throws IOException {
    File dir = new File(parent.getPath(), name);
    if (!dir.isDirectory() && !dir.mkdir()) {
      throw new IOException("Cannot create " + dir);
    }
    return new VirtualFile(dir);
  }
}
