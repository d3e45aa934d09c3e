// Part of the IDE stand-in: builds the PSI tree of a Java file from JavaParser's nodes and tokens.
package com.intellij.psi;

import com.github.javaparser.JavaParser;
import com.github.javaparser.JavaToken;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.expr.SuperExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tree has the IDE's shape: a call holds its method expression (qualifier, ".", name) and its
 * argument list ("(", arguments, ")"); non-static imports sit together in one import list; runs of
 * white space are single PsiWhiteSpace leaves; every other token is a PsiJavaToken (PsiIdentifier
 * for names) beside the nodes. A file that does not parse gets no children.
 */
class JavaPsiBuilder {
  private final String _text;
  private final List<JavaToken> _tokens = new ArrayList<JavaToken>();
  private final Map<JavaToken, Integer> _index = new IdentityHashMap<JavaToken, Integer>();
  private final int[] _offsets;

  private JavaPsiBuilder(String text, CompilationUnit unit) {
    _text = text;
    JavaToken token = unit.getTokenRange().get().getBegin();
    while (token.getPreviousToken().isPresent()) {
      token = token.getPreviousToken().get();
    }
    for (; token != null; token = token.getNextToken().orElse(null)) {
      _index.put(token, _tokens.size());
      _tokens.add(token);
    }
    _offsets = new int[_tokens.size() + 1];
    for (int i = 0; i < _tokens.size(); i++) {
      _offsets[i + 1] = _offsets[i] + _tokens.get(i).getText().length();
    }
  }

  static PsiJavaFile parse(VirtualFile file, String text) {
    PsiJavaFile psiFile = new PsiJavaFile(file, text);
    ParseResult<CompilationUnit> result = new JavaParser(new ParserConfiguration()
        .setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17)
        .setAttributeComments(false)).parse(text);
    if (!result.isSuccessful() || !result.getResult().get().getTokenRange().isPresent()) {
      return psiFile;
    }
    CompilationUnit unit = result.getResult().get();
    JavaPsiBuilder builder = new JavaPsiBuilder(text, unit);
    int count = builder._tokens.size();
    if (builder._offsets[count] != text.length()) {
      return psiFile;
    }
    // No import list is made when the file has no plain import, whereas every IDE Java file has
    // one, empty or not.
    PsiElement imports = null;
    for (PsiElement child : builder.children(unit.getChildNodes(), 0, count - 1)) {
      if (child instanceof PsiImportStatement && imports == null) {
        imports = new PsiElement(text, child.getTextOffset(), lastImportEnd(unit, builder));
        psiFile.add(imports);
      }
      if (imports != null && child.getTextOffset() < imports.getTextOffset() + imports.getTextLength()) {
        imports.add(child);
      } else {
        psiFile.add(child);
      }
    }
    return psiFile;
  }

  private static int lastImportEnd(CompilationUnit unit, JavaPsiBuilder builder) {
    int end = 0;
    for (ImportDeclaration importDeclaration : unit.getImports()) {
      // Static imports neither bound the list nor become import statements; the IDE keeps them in
      // the same list as PsiImportStaticStatement.
      if (!importDeclaration.isStatic()) {
        end = Math.max(end, builder._offsets[builder.last(importDeclaration) + 1]);
      }
    }
    return end;
  }

  private int first(Node node) {
    return _index.get(node.getTokenRange().get().getBegin());
  }

  private int last(Node node) {
    return _index.get(node.getTokenRange().get().getEnd());
  }

  /**
   * The elements for tokens from..to: the given nodes that lie there, in text order, and leaves
   * for the tokens that no node covers.
   */
  private List<PsiElement> children(List<Node> nodes, int from, int to) {
    List<Node> sorted = new ArrayList<Node>();
    for (Node node : nodes) {
      if (node.getTokenRange().isPresent() && _index.containsKey(node.getTokenRange().get().getBegin())
          && _index.containsKey(node.getTokenRange().get().getEnd())) {
        sorted.add(node);
      }
    }
    sorted.sort(Comparator.comparingInt(this::first));

    List<PsiElement> children = new ArrayList<PsiElement>();
    int nodeIndex = 0;
    int i = from;
    while (i <= to) {
      while (nodeIndex < sorted.size() && first(sorted.get(nodeIndex)) < i) {
        nodeIndex++;
      }
      if (nodeIndex < sorted.size() && first(sorted.get(nodeIndex)) == i
          && last(sorted.get(nodeIndex)) <= to) {
        Node node = sorted.get(nodeIndex++);
        children.add(element(node));
        i = last(node) + 1;
      } else if (_tokens.get(i).getCategory().isWhitespace()) {
        int end = i;
        while (end + 1 <= to && _tokens.get(end + 1).getCategory().isWhitespace()) {
          end++;
        }
        children.add(new PsiWhiteSpace(_text, _offsets[i], _offsets[end + 1]));
        i = end + 1;
      } else {
        if (_offsets[i] < _offsets[i + 1]) {
          children.add(leaf(i));
        }
        i++;
      }
    }
    return children;
  }

  private PsiElement leaf(int i) {
    JavaToken.Category category = _tokens.get(i).getCategory();
    if (category.isIdentifier()) {
      return new PsiIdentifier(_text, _offsets[i], _offsets[i + 1]);
    }
    // Comments come out as plain PsiElement, not the IDE's PsiComment.
    if (category.isComment()) {
      return new PsiElement(_text, _offsets[i], _offsets[i + 1]);
    }
    // Keywords land here too, where the IDE gives PsiKeyword.
    return new PsiJavaToken(_text, _offsets[i], _offsets[i + 1]);
  }

  private PsiElement element(Node node) {
    int from = first(node);
    int to = last(node);
    int start = _offsets[from];
    int end = _offsets[to + 1];
    PsiElement element;
    if (node instanceof SimpleName) {
      return new PsiIdentifier(_text, start, end);
    } else if (node instanceof MethodCallExpr) {
      return call((MethodCallExpr) node, from, to);
    } else if (node instanceof TypeDeclaration) {
      TypeDeclaration<?> type = (TypeDeclaration<?>) node;
      element = new PsiClass(_text, start, end, type.getNameAsString(),
                             type.getFullyQualifiedName().orElse(null));
    } else if (node instanceof CallableDeclaration) {
      element = new PsiMethod(_text, start, end, ((CallableDeclaration<?>) node).getNameAsString());
    } else if (node instanceof BlockStmt) {
      element = new PsiCodeBlock(_text, start, end);
    } else if (node instanceof ImportDeclaration && !((ImportDeclaration) node).isStatic()) {
      element = new PsiImportStatement(_text, start, end, ((ImportDeclaration) node).getNameAsString());
    } else if (node instanceof SuperExpr) {
      element = new PsiSuperExpression(_text, start, end);
    } else if (node instanceof NameExpr || node instanceof FieldAccessExpr) {
      element = new PsiReferenceExpression(_text, start, end);
    } else if (node instanceof Expression) {
      // Other expressions, such as literals and binary ones, stay plain PsiExpression instead of
      // the IDE's PsiLiteralExpression and the like.
      element = new PsiExpression(_text, start, end);
    } else {
      // Nodes with no match here, such as statements other than blocks, fields and parameters,
      // become plain PsiElement, where the IDE has a specific type for each.
      element = new PsiElement(_text, start, end);
    }
    for (PsiElement child : children(node.getChildNodes(), from, to)) {
      element.add(child);
    }
    return element;
  }

  /**
   * A call: its method expression up to the name, then what lies before "(", then its arguments.
   */
  private PsiElement call(MethodCallExpr call, int from, int to) {
    int name = first(call.getName());
    int open = name + 1;
    while (!_tokens.get(open).getText().equals("(")) {
      open++;
    }
    PsiElement element = new PsiMethodCallExpression(_text, _offsets[from], _offsets[to + 1]);
    PsiElement method = new PsiReferenceExpression(_text, _offsets[from], _offsets[name + 1]);
    for (PsiElement child : children(call.getChildNodes(), from, name)) {
      method.add(child);
    }
    element.add(method);
    for (PsiElement child : children(call.getChildNodes(), name + 1, open - 1)) {
      element.add(child);
    }
    PsiElement arguments = new PsiExpressionList(_text, _offsets[open], _offsets[to + 1]);
    for (PsiElement child : children(call.getChildNodes(), open, to)) {
      arguments.add(child);
    }
    element.add(arguments);
    return element;
  }
}
