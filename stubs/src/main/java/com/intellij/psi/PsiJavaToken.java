// Stand-in for the IDE's PsiJavaToken: a keyword, separator, operator or literal token.
package com.intellij.psi;

public class PsiJavaToken extends PsiElement {
  PsiJavaToken(String fileText, int start, int end) {
    super(fileText, start, end);
  }
}
