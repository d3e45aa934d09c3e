/*
 * Builds a preview of code edits inside a styled document. Insertions are added and highlighted,
 * while deletions are only restyled, so the removed text stays visible. Callers give positions in
 * the unedited code, and _currentOffset, the total length inserted so far, maps them to document
 * positions. After start() resets that state, edits must arrive in non-decreasing start order, or
 * a CodeModificationException is thrown.
 */
package com.crashlytics.tools.ide.onboard;

import com.crashlytics.swing.CodePane;
import com.crashlytics.tools.android.onboard.Code;

import java.io.IOException;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

public class UICode implements Code {

  private final StyledDocument _doc;
  private final AttributeSet _insertedTextAttributes;
  private final AttributeSet _deletedTextAttributes;
  private final CodePane _codePane;
  /**
   * Set once per instance and not cleared by start(), so the pane's start character is the first
   * edit ever made.
   */
  private boolean _foundFirstChange = false;
  private int _minimumChangeAllowedAt;
  private int _currentOffset;

  public UICode(CodePane codePane, AttributeSet insertedTextAttributes, AttributeSet deletedTextAttributes) {
    _doc = (StyledDocument) codePane.getDocument();
    _insertedTextAttributes = insertedTextAttributes;
    _deletedTextAttributes = deletedTextAttributes;
    _codePane = codePane;
  }

  @Override
  public void delete(int start, int numCharsDeleting) throws CodeModificationException {
    if (!_foundFirstChange) {
      _foundFirstChange = true;
      _codePane.setStartCharacter(start);
    }
    // Rejects positions before the previous edit, since _currentOffset is only correct for edits
    // at or after earlier ones.
    if (start < _minimumChangeAllowedAt) {
      throw new CodeModificationException("Code can only be manipulated in increasing order:"
                                          + start
                                          + " vs " + _minimumChangeAllowedAt);
    }
    // Deletion leaves the text in place and does not change _currentOffset.
    _doc.setCharacterAttributes(start + _currentOffset, numCharsDeleting, _deletedTextAttributes, false);
    _minimumChangeAllowedAt = start;
  }

  @Override
  public void insert(int start, String text) throws CodeModificationException {
    if (!_foundFirstChange) {
      _foundFirstChange = true;
      _codePane.setStartCharacter(start);
    }
    if (start < _minimumChangeAllowedAt) {
      throw new CodeModificationException("Code can only be manipulated in increasing order:"
                                      + start
                                      + " vs " + _minimumChangeAllowedAt);
    }
    try {
      _doc.insertString(start + _currentOffset, text, null);
    } catch (BadLocationException e) {
      throw new CodeModificationException("Unexpected error generating preview.", e);
    }

    String trimmedContent = text.trim();
    // Highlights only the trimmed text. For start 10, offset 3 and text "  foo\n", indexOf gives
    // 2, so highlighting starts at 15 and covers 3 characters.
    int startHighlighting =  start + text.indexOf(trimmedContent) + _currentOffset;
    _doc.setCharacterAttributes(startHighlighting,
                                trimmedContent.length(),
                                _insertedTextAttributes,
                                false);
    _codePane.setCopyable(startHighlighting, trimmedContent);
    int numCharsAdded = text.length();
    _minimumChangeAllowedAt = start;
    _currentOffset += numCharsAdded;
  }

  @Override
  public void start() {
    _minimumChangeAllowedAt = 0;
    _currentOffset = 0;
  }

  @Override
  public void complete() {}

  @Override
  public String getCode() throws IOException {
    try {
      // Returns the document text without its last character.
      return _doc.getText(0, _doc.getLength() - 1);
    } catch (BadLocationException e) {
      throw new IOException("Crashlytics could not get the string for the document ", e);
    }
  }
}
