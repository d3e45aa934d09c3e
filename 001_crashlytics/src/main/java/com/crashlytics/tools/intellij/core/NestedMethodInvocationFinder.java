package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.google.common.collect.Lists;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.JavaRecursiveElementVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCodeBlock;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiSuperExpression;
import com.intellij.psi.PsiWhiteSpace;

import java.util.List;

/**
 * Locates a call to one class's method inside a parent method, recording where to insert, replace
 * or delete it.
 */
public class NestedMethodInvocationFinder extends JavaRecursiveElementVisitor {
    private final String _qualifiedClassName;
    private final String _className;
    private final String _methodName;

  private final String _parentMethod;
  private final String _parentClass;

  private boolean _callExists = false;
  /**
   * -1 means neither the call nor the parent method was found; callers test for it before
   * inserting.
   */
  private int _offset = -1;
  private String _leadingWhitespace = "";
  private List<String> _arguments = Lists.newArrayList();
  private String _expression = "";

  public NestedMethodInvocationFinder(NestedMethodInvocation nestedMethodInvocation, String parentClass) {
    _qualifiedClassName = nestedMethodInvocation.fullyQualifiedClass;
    _className = nestedMethodInvocation.className;
    _methodName = nestedMethodInvocation.methodName;
    _parentMethod = nestedMethodInvocation.parentMethod;
    _parentClass = parentClass;
    }

  public boolean callExists() {
    return _callExists;
  }

  public int getOffset() {
    return _offset;
  }

  public String getLeadingWhitespace() {
    return _leadingWhitespace;
  }

  public int getWhitespaceOffset() {
    // Start of the call including its preceding whitespace, e.g. offset 100 with "\n    " gives
    // 95.
    return _offset - _leadingWhitespace.length();
  }

  public int endOffset() {
    // The expression already ends with ";", so this range covers the statement's semicolon.
    return _offset + _expression.length();
  }

  public List<String> getArguments() {
    return _arguments;
  }

  public String getExpression() {
    return _expression;
  }
  
  /**
   * Moves the insertion point past the parent method's super call, so new code runs after it.
   */
  private final JavaElementVisitor _methodStartFinder = new JavaRecursiveElementVisitor() {
    @Override public void visitSuperExpression(final PsiSuperExpression expression) {
      // Another super call leaves the offset where it is, so nothing lands inside that call.
      for(PsiElement sibling = expression.getNextSibling();
          sibling != null;
          sibling = sibling.getNextSibling()) {

        if(sibling instanceof PsiIdentifier &&
           sibling.getText().equals(_parentMethod)) {

          // this identifier names the parent method; three levels up is
          // the full super call statement.  We want to insert
          // after it.
          PsiElement fullExpression = sibling.getParent().getParent().getParent();
          _offset = fullExpression.getTextOffset() + fullExpression.getTextLength();

          // the preceding sibling of this expression should, with luck, be the
          // whitespace (whitespace varies IDE to IDE and version to version)
          PsiElement prevEl = fullExpression.getPrevSibling();
          _leadingWhitespace = getLeadingWhitespace(prevEl);

          // Stops both the sibling loop and the descent into this super expression.
          return;
        }
      }

      super.visitSuperExpression(expression);
    }
  };

  /**
   * Extract whitespace from the PSI element, starting at its last line break.
   * @param element A PSI element that we should grab whitespace from
   * @return          Whitespace of the element's last line, or empty if it isn't whitespace
   */
  private String getLeadingWhitespace(PsiElement element) {
    if(!(element instanceof PsiWhiteSpace))
      return "";
    String text = element.getText();
    // The result starts at the last line break, e.g. "\n\n    " gives "\n    "; text with no line
    // break is returned whole.
    return text.substring(Math.max(text.lastIndexOf("\n"), 0), text.length());
  }

  @Override
    public void visitMethodCallExpression(PsiMethodCallExpression expression) {
    String expText = expression.getMethodExpression().getText();
    // Matching is by text suffix, so both simple and qualified class names are accepted.
    if (expText.endsWith(_className + "." + _methodName) ||
        expText.endsWith(_qualifiedClassName + "." + _methodName)) {
      _callExists = true;
      // Reset on every match, so when several calls match, the last one visited supplies the
      // arguments and offset.
      _arguments = Lists.newArrayList();
      _expression = expression.getText() + ";";
      // The parent is the enclosing statement, so the offset is where that statement starts.
      _offset = expression.getParent().getTextOffset();

      // the preceding sibling of this expression should, fingers crossed, be the
      // whitespace (whitespace varies IDE to IDE and version to version)
      PsiElement prevEl = expression.getParent().getPrevSibling();
      _leadingWhitespace = getLeadingWhitespace(prevEl);

      for (PsiExpression argument : expression.getArgumentList().getExpressions()) {
        _arguments.add(argument.getText());
      }
    } else {
      // Matching calls are not descended into; only non-matching calls are searched further.
      super.visitMethodCallExpression(expression);
    }
  }

  @Override public void visitMethod(PsiMethod method) {
    if (method.getName().equals(_parentMethod)) {
      PsiClass containingClass = method.getContainingClass();
      // Runs only while no call has been seen, so a call found earlier wins over the method-start
      // position.
      if (!_callExists && containingClass != null &&
          _parentClass.equals(containingClass.getQualifiedName())) {
        PsiCodeBlock methodBody = method.getBody();
        if (methodBody == null) return;
        PsiJavaToken lBrace = methodBody.getLBrace();
        if (lBrace == null) return;

        // Default insertion point is just after the body's opening brace.
        _offset = lBrace.getTextOffset() + lBrace.getTextLength();

        for(PsiElement child : methodBody.getChildren()) {
          if(child instanceof PsiWhiteSpace) {
            _leadingWhitespace = getLeadingWhitespace(child);
            break;
          }
        }

        method.accept(_methodStartFinder);
      }
    }
    // Always recurses, so a call later in this body still overrides the method-start offset.
    super.visitMethod(method);
  }

  @Override public String toString() {
    return "Search:" + _parentClass + "." + _parentMethod + " for " +
        _className + "." + _methodName + "\n" +
        "Found? " + _callExists + " at " + _offset + " ws:" + _leadingWhitespace +
        "... args:" + _arguments + "\n" +
        "Expression:" + _expression;
  }
}
