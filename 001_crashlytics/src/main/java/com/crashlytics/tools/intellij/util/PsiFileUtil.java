package com.crashlytics.tools.intellij.util;

import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;

import java.util.Arrays;

public class PsiFileUtil {
  private static final String DEFAULT_TAB = "  ";

  /**
   * @return the indent string from the file's code style, the default tab if no indent options
   *         are defined, or an empty string if the tab size is not positive
   */
  public static String getTab(PsiFile file) {
    // Used when the language yields no indent options.
    String tab = DEFAULT_TAB;

    CommonCodeStyleSettings commonCodeStyleSettings = new CommonCodeStyleSettings(file.getLanguage());
    commonCodeStyleSettings.initIndentOptions();
    CommonCodeStyleSettings.IndentOptions indentOptions = commonCodeStyleSettings.getIndentOptions();
    if (indentOptions != null) {
      // A tab character takes precedence over TAB_SIZE. A TAB_SIZE of 4 yields four spaces.
      if (indentOptions.USE_TAB_CHARACTER) {
        tab = "\t";
      } else if (indentOptions.TAB_SIZE > 0) {
        char[] repeat = new char[indentOptions.TAB_SIZE];
        Arrays.fill(repeat, ' ');
        tab = new String(repeat);
      } else {
        tab = "";
      }
    }

    return tab;
  }
}
