// Stand-in for the IDE: a project's tool windows; tells listeners of registering, showing, hiding.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ToolWindowManagerEx {
  private static final Map<Project, ToolWindowManagerEx> MANAGERS = new WeakHashMap<Project, ToolWindowManagerEx>();

  private final Map<String, ToolWindow> _toolWindows = new LinkedHashMap<String, ToolWindow>();
  private final List<ToolWindowManagerListener> _listeners = new CopyOnWriteArrayList<ToolWindowManagerListener>();

  public static synchronized ToolWindowManagerEx getInstanceEx(Project project) {
    return MANAGERS.computeIfAbsent(project, p -> new ToolWindowManagerEx());
  }

  /**
   * The content-closing flag, anchor and dumb-mode flag are ignored, and unlike the IDE the window
   * is not unregistered when parentDisposable is disposed.
   */
  public ToolWindow registerToolWindow(String id, boolean canCloseContent, ToolWindowAnchor anchor,
                                       Project parentDisposable, boolean canWorkInDumbMode) {
    ToolWindow toolWindow;
    synchronized (this) {
      if (_toolWindows.containsKey(id)) {
        throw new IllegalArgumentException("Tool window already registered: " + id);
      }
      toolWindow = new ToolWindow(id, this::fireStateChanged);
      _toolWindows.put(id, toolWindow);
    }
    for (ToolWindowManagerListener listener : _listeners) {
      listener.toolWindowRegistered(id);
    }
    return toolWindow;
  }

  public synchronized ToolWindow getToolWindow(String id) {
    return _toolWindows.get(id);
  }

  public synchronized String[] getToolWindowIds() {
    return _toolWindows.keySet().toArray(new String[0]);
  }

  public void addToolWindowManagerListener(ToolWindowManagerListener listener) {
    _listeners.add(listener);
  }

  public void removeToolWindowManagerListener(ToolWindowManagerListener listener) {
    _listeners.remove(listener);
  }

  private void fireStateChanged() {
    for (ToolWindowManagerListener listener : _listeners) {
      listener.stateChanged();
    }
  }
}
