package com.crashlytics.tools.intellij.core;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Maps files on disk to IntelliJ's virtual files and to the documents the editor keeps for them.
 */
public class IntelliJUtils {

  /**
   * Refreshes the virtual file system first, so a file written to disk just now is found.
   */
  public static VirtualFile fileToVirtualFile(File file) throws FileNotFoundException {
    final VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
    if (virtualFile == null) {
      throw new FileNotFoundException("Crashlytics could not find the file: " + file);
    }
    return virtualFile;
  }

  /**
   * The document holds the editor's text of the file, unsaved edits included.
   */
  public static Document virtualFileToDocument(VirtualFile virtualFile) throws IOException {
    final Document document = FileDocumentManager.getInstance().getDocument(virtualFile);
    if (document == null) {
      throw new IOException("Crashlytics could not open a document for the file: " + virtualFile);
    }
    return document;
  }
}
