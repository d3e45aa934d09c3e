// Stand-in for the IDE's PsiExpression: any Java expression.
package com.intellij.psi;

public class PsiExpression extends PsiElement {
  PsiExpression(String fileText, int start, int end) {
    super(fileText, start, end);
  }
}
