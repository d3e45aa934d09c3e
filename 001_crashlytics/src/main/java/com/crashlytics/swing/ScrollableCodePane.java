/*
 * Shows source code in a read-only styled text pane inside a scroll pane, either as plain text or
 * with a CodeChange applied on top. setContent(String) clears the pane and inserts the text with
 * the shared tab settings. setContent(CodeChange) loads the change's target code that way first,
 * then applies the change through a UICode built with the inserted and deleted text styles. A
 * mouse click copies the snippet the code pane currently marks as highlighted to the clipboard.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Code;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.ide.onboard.UICode;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Optional;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

public class ScrollableCodePane extends CustomScrollPane {

    /**
     * Holds only a tab set; it is used both as the pane's paragraph attributes and as the
     * character attributes of inserted content.
     */
    private static final AttributeSet DOCUMENT_ATTRIBUTES;
    private static final AttributeSet INSERTED_TEXT_ATTRIBUTES;
    private static final AttributeSet DELETED_TEXT_ATTRIBUTES;

    public static final int FONT_SIZE = 10;

    static {
        // Added code is not bold and sits on the insert background; removed code is struck through
        // on the delete background; both use FONT_SIZE.
        MutableAttributeSet ins = new SimpleAttributeSet();
        StyleConstants.setFontSize(ins, FONT_SIZE);
        StyleConstants.setForeground(ins, UiConstants.COLOR_TEXT_PRIMARY);
        StyleConstants.setBold(ins, false);
        StyleConstants.setBackground(ins, UiConstants.COLOR_CODE_PANE_INSERT_BACKGROUND);
        INSERTED_TEXT_ATTRIBUTES = ins;

        MutableAttributeSet del = new SimpleAttributeSet();
        StyleConstants.setFontSize(del, FONT_SIZE);
        StyleConstants.setForeground(del, UiConstants.COLOR_TEXT_PRIMARY);
        StyleConstants.setBackground(del, UiConstants.COLOR_CODE_PANE_DELETE_BACKGROUND);
        StyleConstants.setStrikeThrough(del, true);
        DELETED_TEXT_ATTRIBUTES = del;

        MutableAttributeSet attributes = new SimpleAttributeSet();
        TabStop[] tabs = new TabStop[6];
        for (int i = 0; i < tabs.length; i++) {
            // Gives six stops at 10 through 60 points; for example, i = 5 gives 10 + 50 = 60.
            tabs[i] = new TabStop(10 + 10 * i);
        }
        TabSet tabSet = new TabSet(tabs);
        StyleConstants.setTabSet(attributes, tabSet);
        DOCUMENT_ATTRIBUTES = attributes;
    }

    private final CodePane _codePane;

    public ScrollableCodePane(WrappedCodePane wrappedCodePane) {
        super(wrappedCodePane);

        _codePane = wrappedCodePane.getCodePane();
        _codePane.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        _codePane.setEditable(false);
        _codePane.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
        _codePane.setFont(UiConstants.CODE_FONT);
        _codePane.setParagraphAttributes(DOCUMENT_ATTRIBUTES, false);
        _codePane.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

        _codePane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Optional<Pair<Integer, String>> highlighted = _codePane.highlighted;

                // Clicks do nothing while no snippet is highlighted; otherwise its text goes to
                // the clipboard and the copy button gives way to the copied state.
                if(highlighted.isPresent()) {
                    UiUtils.sendToClipboard(highlighted.get().snd);
                    _codePane.hideCopyButton();
                    _codePane.makedCopied(highlighted.get().fst, highlighted.get().snd);
                }
            }
        });
    }

    public void setBackgroundImage(Image img) {
      _codePane.backgroundImage = img;
      // A null image makes the pane opaque with the scroll pane's background at full alpha; an
      // image makes it non-opaque with a fully transparent background, so Swing does not fill the
      // background over it.
      if (img == null) {
        ScrollableCodePane.this._codePane.setOpaque(true);
        ScrollableCodePane.this._codePane.setBackground(UiUtils.alphaColor(ScrollableCodePane.this.getBackground(), 255));
      }
      else {
        ScrollableCodePane.this._codePane.setOpaque(false);
        ScrollableCodePane.this._codePane.setBackground(UiUtils.alphaColor(ScrollableCodePane.this.getBackground(), 0));
      }
    }

    public void setContent(CodeChange changes) throws IOException {
        String content = changes.getTarget().getCode();
        UICode code = new UICode(_codePane, INSERTED_TEXT_ATTRIBUTES, DELETED_TEXT_ATTRIBUTES);
        // The target code is loaded before applyChange runs; if the change fails, the error is
        // logged and the pane keeps the target code as loaded.
        setContent(content);
        try {

            changes.applyChange(code);
        } catch (Code.CodeModificationException e) {
            DeveloperTools.logE("Crashlytics could not change code in UI", e);
        }
    }

    public void setContent(String content) {

        // Old highlights and text are removed so that nothing from earlier content remains; a bad
        // insert offset is only logged at debug level and leaves the pane empty.
        _codePane.getHighlighter().removeAllHighlights();
        _codePane.setText("");
        StyledDocument doc = (StyledDocument) _codePane.getDocument();
        try {
            doc.insertString(0, content, DOCUMENT_ATTRIBUTES);
        } catch (BadLocationException e) {
            DeveloperTools.logD("Crashlytics received bad location exception.");
        }
    }
}
