// Stand-in for the IDE's PsiCodeBlock: a block in braces.
package com.intellij.psi;

public class PsiCodeBlock extends PsiElement {
  PsiCodeBlock(String fileText, int start, int end) {
    super(fileText, start, end);
  }

  public PsiJavaToken getLBrace() {
    return findToken(this, "{", false);
  }

  /**
   * @return the first (or last) token child of the element with the given text, or null
   */
  static PsiJavaToken findToken(PsiElement element, String text, boolean last) {
    PsiJavaToken found = null;
    for (PsiElement child : element.getChildren()) {
      if (child instanceof PsiJavaToken && child.getText().equals(text)) {
        found = (PsiJavaToken) child;
        if (!last) {
          break;
        }
      }
    }
    return found;
  }
}
