// Stand-in for the IDE's PsiSuperExpression: the "super" qualifier.
package com.intellij.psi;

public class PsiSuperExpression extends PsiExpression {
  PsiSuperExpression(String fileText, int start, int end) {
    super(fileText, start, end);
  }

  @Override
  public void accept(JavaElementVisitor visitor) {
    visitor.visitSuperExpression(this);
  }
}
