// Stand-in for the IDE's PsiElement: a node of a parsed file, covering a span of the file's text.
package com.intellij.psi;

import java.util.ArrayList;
import java.util.List;

/**
 * Children cover the node's whole span, white space and tokens included, in text order.
 */
public class PsiElement {
  private static final PsiElement[] NONE = new PsiElement[0];

  private final String _fileText;
  private final int _start;
  private final int _end;
  private final List<PsiElement> _children = new ArrayList<PsiElement>();
  private PsiElement _parent;
  private PsiElement _prev;
  private PsiElement _next;

  PsiElement(String fileText, int start, int end) {
    _fileText = fileText;
    _start = start;
    _end = end;
  }

  void add(PsiElement child) {
    if (!_children.isEmpty()) {
      PsiElement last = _children.get(_children.size() - 1);
      last._next = child;
      child._prev = last;
    }
    child._parent = this;
    _children.add(child);
  }

  public void accept(JavaElementVisitor visitor) {
    visitor.visitElement(this);
  }

  /**
   * @return the offset of the start of this element in its file
   */
  public int getTextOffset() {
    return _start;
  }

  public int getTextLength() {
    return _end - _start;
  }

  public String getText() {
    return _fileText.substring(_start, _end);
  }

  public PsiElement getParent() {
    return _parent;
  }

  public PsiElement getNextSibling() {
    return _next;
  }

  public PsiElement getPrevSibling() {
    return _prev;
  }

  public PsiElement[] getChildren() {
    return _children.isEmpty() ? NONE : _children.toArray(NONE);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }
}
