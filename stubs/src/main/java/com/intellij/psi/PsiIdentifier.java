// Stand-in for the IDE's PsiIdentifier: a name token.
package com.intellij.psi;

public class PsiIdentifier extends PsiJavaToken {
  PsiIdentifier(String fileText, int start, int end) {
    super(fileText, start, end);
  }
}
