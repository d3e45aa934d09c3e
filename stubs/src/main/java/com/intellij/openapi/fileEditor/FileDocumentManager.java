// Stand-in for the IDE: one document per file; saving writes its text back to the file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();

  private final Map<String, Document> _documents = new HashMap<String, Document>();
  private final Map<Document, String> _files = new HashMap<Document, String>();
  private final Map<Document, String> _savedTexts = new HashMap<Document, String>();

  public static FileDocumentManager getInstance() {
    return INSTANCE;
  }

  /**
   * @return the file's document, or null for a folder or a missing file; a document without
   *         unsaved edits takes up the file's text as it is now
   */
  public synchronized Document getDocument(VirtualFile file) {
    File ioFile = new File(file.getPath());
    if (!ioFile.isFile()) {
      return null;
    }
    String text = read(ioFile);
    Document document = _documents.get(ioFile.getPath());
    if (document == null) {
      document = new Document(text);
      _documents.put(ioFile.getPath(), document);
      _files.put(document, ioFile.getPath());
      _savedTexts.put(document, text);
    } else if (document.getText().equals(_savedTexts.get(document))) {
      document.setText(text);
      _savedTexts.put(document, text);
    }
    return document;
  }

  public synchronized void saveDocument(Document document) {
    String path = _files.get(document);
    if (path == null) {
      return;
    }
    String text = document.getText();
    try {
      Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    _savedTexts.put(document, text);
  }

  private static String read(File file) {
    try {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
