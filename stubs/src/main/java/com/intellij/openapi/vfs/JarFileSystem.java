// Stand-in for the IDE: a jar's root, which here is the jar file itself.
package com.intellij.openapi.vfs;

public class JarFileSystem {
  private static final JarFileSystem INSTANCE = new JarFileSystem();

  public static JarFileSystem getInstance() {
    return INSTANCE;
  }

  public VirtualFile getJarRootForLocalFile(VirtualFile file) {
    return file;
  }
}
