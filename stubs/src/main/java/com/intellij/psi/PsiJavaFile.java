// Stand-in for the IDE's PsiJavaFile: a Java source file parsed into PSI.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;

public class PsiJavaFile extends PsiFile {
  static final Language JAVA = new Language("JAVA");

  PsiJavaFile(VirtualFile virtualFile, String text) {
    super(virtualFile, text, JAVA);
  }
}
