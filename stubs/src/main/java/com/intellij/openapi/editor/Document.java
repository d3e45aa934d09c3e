// Stand-in for the IDE: the text of a file open for editing.
package com.intellij.openapi.editor;

public class Document {
  private final StringBuilder _text;

  public Document(CharSequence text) {
    _text = new StringBuilder(text);
  }

  public synchronized String getText() {
    return _text.toString();
  }

  public synchronized void setText(CharSequence text) {
    _text.replace(0, _text.length(), text.toString());
  }

  public synchronized void insertString(int offset, CharSequence text) {
    _text.insert(offset, text);
  }

  public synchronized void deleteString(int startOffset, int endOffset) {
    _text.delete(startOffset, endOffset);
  }
}
