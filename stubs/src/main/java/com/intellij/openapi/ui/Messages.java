// Stand-in for the IDE: message dialogs, shown with JOptionPane.
package com.intellij.openapi.ui;

import java.awt.KeyboardFocusManager;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class Messages {
  /**
   * @return the index of the option chosen, or -1 when the dialog is closed
   */
  public static int showDialog(String message, String title, String[] options, int defaultOptionIndex, Icon icon) {
    return JOptionPane.showOptionDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
        message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, icon, options,
        options[defaultOptionIndex]);
  }

  public static Icon getQuestionIcon() {
    return UIManager.getIcon("OptionPane.questionIcon");
  }
}
