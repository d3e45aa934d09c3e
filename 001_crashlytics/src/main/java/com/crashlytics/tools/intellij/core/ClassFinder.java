/*
 * Walks a Java PSI tree for a class whose qualified or simple name equals the given name,
 * recording that it exists and the offsets just inside its braces; once the visitor has run, the
 * getters report the result, and both offsets stay -1 when nothing matched.
 */
package com.crashlytics.tools.intellij.core;

import com.intellij.psi.JavaRecursiveElementVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;

public class ClassFinder extends JavaRecursiveElementVisitor {

  private final String _classname;
  private boolean _classExists = false;
  private int _offset = -1;

  private int _endOffset = -1;

  public ClassFinder(String classname) {
    _classname = classname;
  }

  public boolean classExists(){
    return _classExists;
  }

  public int getOffset(){
    return _offset;
  }

  public int getEndOffset(){ return _endOffset ; }

  @Override
  public void visitClass(PsiClass psiClass) {


    boolean found = _classname.equals(psiClass.getQualifiedName()) ||
              _classname.equals(psiClass.getName());
    if(found){
      _classExists = true;
      // Offsets point one character inside the class braces.
      PsiElement leftBrace = psiClass.getLBrace();
      int leftBracePos = leftBrace.getTextOffset();
      // For "class A {}" with the left brace at 8 and the right brace at 9, _offset is 9 and
      // _endOffset is 8.
      _offset = leftBracePos +1;
      _endOffset = psiClass.getRBrace().getTextOffset() - 1;
    } else {
      // Only non-matching classes are descended into, so classes nested inside a match are never
      // visited.
      super.visitClass(psiClass);
    }
  }

  @Override
  public String toString() {
    return "Finder:" + _classname + " " + _classExists;
  }
}
