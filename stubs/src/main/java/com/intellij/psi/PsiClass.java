// Stand-in for the IDE's PsiClass: a class, interface, enum, record or annotation declaration.
package com.intellij.psi;

public class PsiClass extends PsiElement {
  private final String _name;
  private final String _qualifiedName;

  PsiClass(String fileText, int start, int end, String name, String qualifiedName) {
    super(fileText, start, end);
    _name = name;
    _qualifiedName = qualifiedName;
  }

  @Override
  public void accept(JavaElementVisitor visitor) {
    visitor.visitClass(this);
  }

  public String getName() {
    return _name;
  }

  /**
   * @return the fully qualified name, or null for a local class
   */
  public String getQualifiedName() {
    return _qualifiedName;
  }

  public PsiElement getLBrace() {
    return PsiCodeBlock.findToken(this, "{", false);
  }

  public PsiElement getRBrace() {
    return PsiCodeBlock.findToken(this, "}", true);
  }
}
