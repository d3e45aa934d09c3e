// Stand-in for the IDE's PsiFileSystemItem: a PSI element backed by a file.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public class PsiFileSystemItem extends PsiElement {
  private final VirtualFile _virtualFile;

  PsiFileSystemItem(VirtualFile virtualFile, String text) {
    super(text, 0, text.length());
    _virtualFile = virtualFile;
  }

  public VirtualFile getVirtualFile() {
    return _virtualFile;
  }

  public String getName() {
    return _virtualFile.getName();
  }
}
