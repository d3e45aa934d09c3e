// Stand-in for the IDE's PsiMethodCallExpression: a method expression followed by its arguments.
package com.intellij.psi;

/**
 * A class here, though the IDE declares PsiMethodCallExpression as an interface.
 */
public class PsiMethodCallExpression extends PsiExpression {
  PsiMethodCallExpression(String fileText, int start, int end) {
    super(fileText, start, end);
  }

  @Override
  public void accept(JavaElementVisitor visitor) {
    visitor.visitMethodCallExpression(this);
  }

  public PsiReferenceExpression getMethodExpression() {
    return (PsiReferenceExpression) getChildren()[0];
  }

  public PsiExpressionList getArgumentList() {
    PsiElement[] children = getChildren();
    return (PsiExpressionList) children[children.length - 1];
  }
}
