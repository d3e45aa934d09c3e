// Stand-in for the IDE's JavaRecursiveElementVisitor: visits every element of the tree, depth first.
package com.intellij.psi;

public abstract class JavaRecursiveElementVisitor extends JavaElementVisitor {
  @Override
  public void visitElement(PsiElement element) {
    for (PsiElement child : element.getChildren()) {
      child.accept(this);
    }
  }
}
