// Stand-in for the IDE's CommonCodeStyleSettings: default indent options, four spaces.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;

public class CommonCodeStyleSettings {
  private IndentOptions _indentOptions;

  public CommonCodeStyleSettings(Language language) {
  }

  public IndentOptions initIndentOptions() {
    _indentOptions = new IndentOptions();
    return _indentOptions;
  }

  /**
   * @return the options set by initIndentOptions, or null before it
   */
  public IndentOptions getIndentOptions() {
    return _indentOptions;
  }

  public static class IndentOptions {
    public boolean USE_TAB_CHARACTER = false;
    public int TAB_SIZE = 4;
  }
}
