package com.crashlytics.tools.intellij.core;

import com.google.common.collect.Lists;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.JavaRecursiveElementVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiSuperExpression;
import com.intellij.psi.PsiWhiteSpace;

import java.util.List;

/**
 * PSI traversal tool for finding a start call.
 * On creation, expects to be passed the fully qualified class name,
 * the class of the start call and the corresponding method.
 * If the call is found, records its arguments, expression and offset;
 * otherwise records the position after super.onCreate(...) in onCreate.
 */
@SuppressWarnings("LawOfDemeter")
public class StartFinder extends JavaRecursiveElementVisitor {
  private final String _className;
  private final String _startClass;
  private final String _startMethod;
  private boolean _callExists = false;
  /**
   * -1 means neither a start call nor onCreate's super call was seen. Callers test for this with
   * <= 0.
   */
  private int _offset = -1;
  private String _leadingWhitespace = null;
  private List<String> _arguments = Lists.newArrayList();
  private String _expression = "";


  /**
   * Constructor, requires fully qualified class.
   *
   * @param className A fully qualified java className.
   * @param startClass The class for the start call
   * @param startMethod The method of the call
   */
  public StartFinder(String className, String startClass, String startMethod) {
    _className = className;
    _startClass = startClass;
    _startMethod = startMethod;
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

  public List<String> getArguments() {
    return _arguments;
  }

  public String getExpression() {
    return _expression;
  }

  private final JavaElementVisitor _superOnCreateFinder = new JavaRecursiveElementVisitor() {

    @Override
    public void visitSuperExpression(PsiSuperExpression expression) {
      // A super call after super.onCreate leaves the offset found there.
      if (_leadingWhitespace != null) {
        return;
      }
      // The default offset if no onCreate call is found
      _offset = expression.getTextOffset() + expression.getTextLength();

      PsiElement sibling = expression.getNextSibling();

      // Check for an onCreate(...)
      while (sibling != null) {
        if (sibling instanceof PsiIdentifier && sibling.getText().equals("onCreate")) {
          // Climbs from identifier to reference expression to method call to expression statement,
          // so the offset lands just after the statement's semicolon.
          PsiElement fullExpression = sibling.getParent().getParent().getParent();
          _offset = fullExpression.getTextOffset() + fullExpression.getTextLength();
          PsiElement prevEl = fullExpression.getPrevSibling();
          if (prevEl != null && prevEl instanceof PsiWhiteSpace) {
            PsiWhiteSpace ws = (PsiWhiteSpace) prevEl;
            // Newlines are stripped so callers can prefix the captured indent with a single "\n".
            // Eight spaces are assumed when no whitespace precedes the statement.
            _leadingWhitespace = ws.getText().replaceAll("\n", "");
          } else {
            _leadingWhitespace = "        ";
          }

          // Returning skips the children of this super expression once onCreate is matched.
          return;
        }
        sibling = sibling.getNextSibling();
      }

      super.visitSuperExpression(expression);
    }
  };


  @Override
  public void visitMethodCallExpression(PsiMethodCallExpression expression) {
    String expText = expression.getMethodExpression().getText();
    // Suffix match on the method reference text, so qualified or longer class names ending in the
    // start class also match. The whole file is searched, not only the named class. The last match
    // visited wins, and its arguments are not traversed further.
    if (expText.endsWith(_startClass + "." + _startMethod)) {
      _callExists = true;
      _arguments = Lists.newArrayList();
      // The semicolon is added so the text compares directly with the command from
      // buildStartCommand.
      _expression = expression.getText() + ";";
      // The offset is the start of the enclosing statement, past its indentation.
      _offset = expression.getParent().getTextOffset();
      for (PsiExpression argument : expression.getArgumentList().getExpressions()) {
        _arguments.add(argument.getText());
      }
    } else {
      super.visitMethodCallExpression(expression);
    }
  }

  @Override
  public void visitMethod(PsiMethod method) {
    // Only onCreate of the named class supplies the insertion point. Recursion continues
    // afterwards, so a start call inside it overrides the offset.
    if (method.getName().equals("onCreate") && _className
        .equals(method.getContainingClass().getQualifiedName())) {
      method.accept(_superOnCreateFinder);
    }
    super.visitMethod(method);
  }
}
