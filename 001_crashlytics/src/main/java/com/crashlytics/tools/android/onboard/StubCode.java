/*
 * Code implementation over a fixed string. getCode returns the constructor's string, and start,
 * delete, insert and complete do nothing, so edits are never kept.
 */
package com.crashlytics.tools.android.onboard;

import java.io.IOException;

public class StubCode implements Code {

  private String _code;
  
  public StubCode(String code) {
    _code = code;
  }
  
  public String getCode() throws IOException {
    return _code;
  }

  public void start() throws CodeModificationException {
    return;    
  }

  public void delete(int start, int numChars) throws CodeModificationException {
    return;    
  }

  public void insert(int start, String text) throws CodeModificationException {
    return;    
  }

  public void complete() throws CodeModificationException {
    return;    
  }

}
