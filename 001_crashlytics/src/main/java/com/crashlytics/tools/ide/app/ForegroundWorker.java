/*
 * Runs a Boolean callable on the Swing event dispatch thread and waits for its answer. Any
 * exception from the callable, or an interrupt while waiting, becomes false.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.tools.android.DeveloperTools;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

public class ForegroundWorker implements Runnable {
  private final Callable<Boolean> _callable;
  private boolean _result = true;

  public ForegroundWorker(Callable<Boolean> callable) {
    _callable = callable;
  }

  public boolean execute() {
    // On the dispatch thread the callable runs directly, because SwingUtilities.invokeAndWait
    // throws an Error when called from that thread.
    if (SwingUtilities.isEventDispatchThread()) {
      DeveloperTools.logD("Crashlytics is on event dispatch thread, checking UI to update");
      run();
    } else {
      try {
        DeveloperTools.logD("Crashlytics is not on event dispatch thread, so invoking indirectly.");
        SwingUtilities.invokeAndWait(this);
      } catch (InterruptedException ie) {
        _result = false;
      } catch (InvocationTargetException ie) {
        DeveloperTools.logE("Crashlytics encountered an exception requesting for uninstall", ie);
      }
    }
    DeveloperTools.logD("Crashlytics requested uninstall, and returned:" + _result);
    return _result;
  }

  @Override
  public void run() {
    try {
      _result = _callable.call();
    } catch (Exception e) {
      _result = false;
    }
  }
}
