// Stand-in for the IDE's PsiExpressionList: a call's arguments in parentheses.
package com.intellij.psi;

import java.util.ArrayList;
import java.util.List;

/**
 * A class built from file text and offsets here, though the IDE's PsiExpressionList is an
 * interface.
 */
public class PsiExpressionList extends PsiElement {
  PsiExpressionList(String fileText, int start, int end) {
    super(fileText, start, end);
  }

  public PsiExpression[] getExpressions() {
    List<PsiExpression> expressions = new ArrayList<PsiExpression>();
    for (PsiElement child : getChildren()) {
      if (child instanceof PsiExpression) {
        expressions.add((PsiExpression) child);
      }
    }
    return expressions.toArray(new PsiExpression[0]);
  }
}
