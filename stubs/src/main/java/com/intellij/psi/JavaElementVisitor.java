// Stand-in for the IDE's JavaElementVisitor: each visit method falls back to visitElement.
package com.intellij.psi;

public abstract class JavaElementVisitor {
  public void visitElement(PsiElement element) {
  }

  public void visitClass(PsiClass aClass) {
    visitElement(aClass);
  }

  public void visitMethod(PsiMethod method) {
    visitElement(method);
  }

  public void visitMethodCallExpression(PsiMethodCallExpression expression) {
    // Goes straight to visitElement, skipping the IDE's visitCallExpression and visitExpression.
    visitElement(expression);
  }

  public void visitSuperExpression(PsiSuperExpression expression) {
    visitElement(expression);
  }

  public void visitImportStatement(PsiImportStatement statement) {
    visitElement(statement);
  }
}
