// Stand-in for the IDE's PsiFile: a file's text (PsiJavaFile adds its parsed tree).
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiFile extends PsiFileSystemItem {
  private final Language _language;

  PsiFile(VirtualFile virtualFile, String text, Language language) {
    super(virtualFile, text);
    _language = language;
  }

  public Language getLanguage() {
    return _language;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ":" + getName();
  }
}
