// Stand-in for the IDE's PsiWhiteSpace: a run of spaces, tabs and line breaks.
package com.intellij.psi;

public class PsiWhiteSpace extends PsiElement {
  PsiWhiteSpace(String fileText, int start, int end) {
    super(fileText, start, end);
  }
}
