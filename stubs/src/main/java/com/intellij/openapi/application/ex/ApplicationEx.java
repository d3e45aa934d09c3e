// Stand-in for the IDE: exit closes the IDE frames; restart first starts the same command again.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationEx extends Application {
  /**
   * force is ignored and frames only get a closing event, while the IDE itself quits the process.
   */
  public void exit(boolean force) {
    invokeLater(() -> {
      for (IdeFrame frame : WindowManager.getInstance().getAllProjectFrames()) {
        Window window = (Window) frame;
        window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
      }
    });
  }

  public void restart() {
    ProcessHandle.Info info = ProcessHandle.current().info();
    List<String> command = new ArrayList<String>();
    command.add(info.command().orElse("java"));
    command.addAll(Arrays.asList(info.arguments().orElse(new String[0])));
    try {
      new ProcessBuilder(command).inheritIO().start();
    } catch (IOException e) {
      throw new RuntimeException("Cannot restart " + command, e);
    }
    exit(true);
  }
}
