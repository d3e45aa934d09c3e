// Stand-in for the IDE: tells its listeners when an IDE frame is activated or deactivated.
package com.intellij.ide;

import com.intellij.openapi.wm.IdeFrame;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FrameStateManager {
  private static FrameStateManager _instance;

  private final List<FrameStateListener> _listeners = new CopyOnWriteArrayList<FrameStateListener>();

  public static synchronized FrameStateManager getInstance() {
    if (_instance == null) {
      _instance = new FrameStateManager();
      Toolkit.getDefaultToolkit().addAWTEventListener(event -> _instance.windowEvent((WindowEvent) event),
          AWTEvent.WINDOW_EVENT_MASK);
    }
    return _instance;
  }

  public void addListener(FrameStateListener listener) {
    _listeners.add(listener);
  }

  public void removeListener(FrameStateListener listener) {
    _listeners.remove(listener);
  }

  /**
   * Every IdeFrame window activation or deactivation reaches the listeners here, even when focus
   * only moves between two IDE frames, unlike the IDE, which reports the application as a whole
   * gaining or losing activation.
   */
  private void windowEvent(WindowEvent event) {
    if (!(event.getWindow() instanceof IdeFrame)) {
      return;
    }
    for (FrameStateListener listener : _listeners) {
      if (event.getID() == WindowEvent.WINDOW_ACTIVATED) {
        listener.onFrameActivated();
      } else if (event.getID() == WindowEvent.WINDOW_DEACTIVATED) {
        listener.onFrameDeactivated();
      }
    }
  }
}
