// Stand-in for the IDE: finds the IDE's project frames among the open windows.
package com.intellij.openapi.wm;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

public class WindowManager {
  private static final WindowManager INSTANCE = new WindowManager();

  public static WindowManager getInstance() {
    return INSTANCE;
  }

  public IdeFrame[] getAllProjectFrames() {
    List<IdeFrame> frames = new ArrayList<IdeFrame>();
    for (Frame frame : Frame.getFrames()) {
      if (frame instanceof IdeFrame && frame.isDisplayable()) {
        frames.add((IdeFrame) frame);
      }
    }
    return frames.toArray(new IdeFrame[0]);
  }
}
