// Stand-in for the IDE's PsiMethod: a method or constructor declaration.
package com.intellij.psi;

public class PsiMethod extends PsiElement {
  private final String _name;

  PsiMethod(String fileText, int start, int end, String name) {
    super(fileText, start, end);
    _name = name;
  }

  @Override
  public void accept(JavaElementVisitor visitor) {
    visitor.visitMethod(this);
  }

  public String getName() {
    return _name;
  }

  /**
   * @return the nearest enclosing class, or null if none
   */
  public PsiClass getContainingClass() {
    PsiElement parent = getParent();
    while (parent != null && !(parent instanceof PsiClass)) {
      parent = parent.getParent();
    }
    return (PsiClass) parent;
  }

  /**
   * @return the method's body, or null for a method without one
   */
  public PsiCodeBlock getBody() {
    for (PsiElement child : getChildren()) {
      if (child instanceof PsiCodeBlock) {
        return (PsiCodeBlock) child;
      }
    }
    return null;
  }
}
