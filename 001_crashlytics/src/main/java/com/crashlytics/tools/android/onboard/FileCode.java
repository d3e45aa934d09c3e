/*
 * Applies a batch of text edits to one file. start loads the file into a buffer. delete and insert
 * then change that buffer using positions in the text as it was loaded, and complete writes the
 * buffer back over the file. Edits must come in non-decreasing position order, because a running
 * offset maps loaded positions to buffer positions. An edit at an earlier position is refused with
 * a runtime exception.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class FileCode implements Code {

  private File _targetFile;
  private StringBuffer _codeBuffer;
  
  /**
   * Lowest loaded-text position the next edit may use. A delete moves it past the removed span,
   * while an insert leaves it at the insert point, so several inserts can share one position.
   */
  private int _minimumChangeAllowedAt;
  /**
   * Characters added minus characters removed so far. For example, delete(1,2) on "abcdef" sets it
   * to -2, so a later insert(4,"X") lands at buffer index 2, just before the "e".
   */
  private int _currentOffset;

  public FileCode(File targetFile) {
    _targetFile = targetFile;
    _codeBuffer = null;
    _minimumChangeAllowedAt = 0;
    _currentOffset = 0;
  }
  
  /**
   * Reads the file from disk, so buffered edits do not show here until complete has written them.
   */
  public String getCode() {
    try {
      return FileUtils.fileToString(_targetFile);
    } catch (IOException ioEx) {
      throw new RuntimeException("Crashlytics could not convert file to string.");
    }
  }

  public void delete(int start, int numCharsDeleting) {
    DeveloperTools.logD("deleting from" + start + " to " + (numCharsDeleting + start));
    if (start < _minimumChangeAllowedAt) {
      throw new RuntimeException("SimpleCode can only be manipulated in increasing order.");
    }
    _codeBuffer.delete(start + _currentOffset, start + numCharsDeleting + _currentOffset);    
    _minimumChangeAllowedAt = start + numCharsDeleting;
    _currentOffset = _currentOffset - (numCharsDeleting);
  }

  public void insert(int start, String text) {
    DeveloperTools.logD("inserting at" + start + " the text:" + text);
    if (start < _minimumChangeAllowedAt) {
      throw new RuntimeException("SimpleCode can only be manipulated in increasing order.");
    }
    _codeBuffer.insert(start + _currentOffset, text);    
    int numCharsAdded = text.length();
    _minimumChangeAllowedAt = start;
    _currentOffset = _currentOffset + (numCharsAdded);
  }

  public void start() {
    try {
      _codeBuffer = new StringBuffer(FileUtils.fileToString(_targetFile));
    } catch (IOException fileEx) {
      throw new RuntimeException("File not found", fileEx);
    }
    _minimumChangeAllowedAt = 0;
    _currentOffset = 0;
  }

  public void complete() {
    FileWriter writer = null;
    try {
      writer = new FileWriter(_targetFile);
      writer.write(_codeBuffer.toString());
      writer.close();
    } catch (IOException e) {
      e.printStackTrace();
      throw new RuntimeException("Crashlytics could not write file.", e);
    } finally {
      IOUtils.closeQuietly(writer);
    }
  }
}
