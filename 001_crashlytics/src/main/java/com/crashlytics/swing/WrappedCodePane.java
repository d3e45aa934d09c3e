package com.crashlytics.swing;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A JPanel wrapper around CodePane that passes its size on to the wrapped CodePane.
 */
public class WrappedCodePane extends JPanel {

  private final CodePane _codePane;

  public WrappedCodePane(LayoutManager layoutManager, CodePane codePane) {
    super(layoutManager);
    _codePane = codePane;
    add(codePane);
  }

  /**
   * Only this setSize overload passes the new size on to the wrapped pane.
   */
  @Override
  public void setSize(Dimension dim) {
    super.setSize(dim);
    _codePane.setSize(dim);
  }

  public CodePane getCodePane() {
    return _codePane;
  }

}
