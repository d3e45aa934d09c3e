/*
 * Adapts an IntelliJ editor Document to the Code editing interface, so callers can delete and
 * insert text using offsets into the text as it stood when start was called. A pass runs as start,
 * then deletes and inserts at non-decreasing original offsets, then complete. Each edit runs
 * inside a write command, and a running offset maps original positions to current document
 * positions. complete saves the document and refreshes the file later on the Swing event thread.
 */
package com.crashlytics.tools.ide.app.onboard;

import com.crashlytics.tools.android.onboard.Code;
import com.crashlytics.tools.intellij.core.IntelliJUtils;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;

import javax.swing.SwingUtilities;

public class IntellijCode implements Code {

    private final Project _project;

    /**
     * Resolves the file to its virtual file and then to that file's document through IntelliJUtils
     * before wrapping both.
     */
    public static IntellijCode fromFile(File file, Project project) throws IOException {
        VirtualFile targetFile = IntelliJUtils.fileToVirtualFile(file);
        Document document = IntelliJUtils.virtualFileToDocument(targetFile);
        return new IntellijCode(targetFile, document, project);
    }

    private VirtualFile _virtualFile;
    private Document _document;
    /**
     * Lowest original offset the next edit may target; it only rises during a pass.
     */
    private int _minimumChangeAllowedAt = 0;
    /**
     * Net characters inserted minus deleted so far in this pass; adding it to an original offset
     * gives the current document position.
     */
    private int _currentOffset = 0;

    public IntellijCode(VirtualFile virtualFile, Document document, Project project) {
        _virtualFile = virtualFile;
        _document = document;
        _project = project;
    }

    @Override
    public String getCode() throws IOException {
        return _document.getText();
    }

    @Override
    public void start() throws Code.CodeModificationException {
        // Resetting both counters starts a new pass, so offsets from an earlier pass do not shift
        // the new edits.
        _minimumChangeAllowedAt = 0;
        _currentOffset = 0;
    }

    @Override
    public void delete(final int start, final int numCharsDeleting)
            throws Code.CodeModificationException {
        // Edits must arrive in increasing order because _currentOffset only accounts for changes
        // at or before the target; an earlier position would be shifted by edits made after it.
        if (start < _minimumChangeAllowedAt) {
            throw new Code.CodeModificationException(
                    "Code can only be manipulated in increasing order: " + start
                            + " vs " + _minimumChangeAllowedAt);
        }

        (new WriteCommandAction.Simple(_project, "Crashlytics Onboarding Deletion") {
            @Override
            protected void run() throws Throwable {
                // Example: after inserting 5 characters at 10, _currentOffset is 5, so delete(20,
                // 3) removes document range 25 to 28.
                _document.deleteString(start + _currentOffset,
                        start + numCharsDeleting + _currentOffset);
            }
        })
                .execute();

        _minimumChangeAllowedAt = start;
        // Shrinks the shift by the removed length; deleting 3 characters from an offset of 5
        // leaves 2.
        _currentOffset -= numCharsDeleting;
    }

    @Override
    public void insert(final int start, final String text) throws Code.CodeModificationException {
        if (start < _minimumChangeAllowedAt) {
            throw new Code.CodeModificationException(
                    "Code can only be manipulated in increasing order: " + start
                            + " vs " + _minimumChangeAllowedAt);
        }

        (new WriteCommandAction.Simple(_project, "Crashlytics Onboarding Insertion") {
            @Override
            protected void run() throws Throwable {
                _document.insertString(start + _currentOffset, text);
            }
        })
                .execute();

        int numCharsAdded = text.length();
        _minimumChangeAllowedAt = start;
        // Inserting "abc" adds 3, so later original positions move 3 characters right.
        _currentOffset += numCharsAdded;
    }

    @Override
    public void complete() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The save and refresh run on the Swing event thread after pending events, writing
                // the edited document to disk and syncing the virtual file with it.
                FileDocumentManager.getInstance().saveDocument(_document);
                _virtualFile.refresh(false, false);
            }
        });
    }
}
