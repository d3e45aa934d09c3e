// Stand-in for the IDE: read and write actions run inline; queued work runs on the Swing thread.
package com.intellij.openapi.application;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class Application {
  public void invokeLater(Runnable runnable) {
    SwingUtilities.invokeLater(runnable);
  }

  public void invokeAndWait(Runnable runnable, ModalityState modalityState) {
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      SwingUtilities.invokeAndWait(runnable);
    } catch (InvocationTargetException e) {
      throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
  }

  public void runReadAction(Runnable runnable) {
    runnable.run();
  }

  /**
   * No lock or thread check here; the IDE's write action locks and needs the Swing thread.
   */
  public void runWriteAction(Runnable runnable) {
    runnable.run();
  }
}
