// Stand-in for the IDE's PsiImportStatement: a (non-static) import.
package com.intellij.psi;

public class PsiImportStatement extends PsiElement {
  private final String _qualifiedName;

  PsiImportStatement(String fileText, int start, int end, String qualifiedName) {
    super(fileText, start, end);
    _qualifiedName = qualifiedName;
  }

  @Override
  public void accept(JavaElementVisitor visitor) {
    visitor.visitImportStatement(this);
  }

  /**
   * @return the imported name, without ".*" for an on-demand import
   */
  public String getQualifiedName() {
    return _qualifiedName;
  }
}
