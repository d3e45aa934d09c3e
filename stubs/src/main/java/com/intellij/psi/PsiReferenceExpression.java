// Stand-in for the IDE's PsiReferenceExpression: a name, with its qualifier if any.
package com.intellij.psi;

public class PsiReferenceExpression extends PsiExpression {
  PsiReferenceExpression(String fileText, int start, int end) {
    super(fileText, start, end);
  }
}
