/*
 * Runs a Runnable inside an IntelliJ read action and returns whatever the runnable stores in the
 * public result field. If exception was set during the run, it is thrown on the calling thread.
 * The Unchecked variant records any RuntimeException from the runnable itself.
 */
package com.crashlytics.tools.intellij.core;

import com.intellij.openapi.application.ApplicationManager;

public class ReadActionTask<ResultType, ExceptionType extends Exception> {

  public ResultType result;
  ExceptionType exception = null;

  /**
   * Synchronized so concurrent callers cannot overwrite each other's result or exception. Both
   * fields are cleared first so a value from an earlier call is never returned.
   */
  public synchronized ResultType run(final Runnable runnable) throws ExceptionType {
    result = null;
    exception = null;
    ApplicationManager.getApplication().runReadAction(runnable);
    if (exception != null) {
      throw exception;
    }
    return result;
  }

  public static class Unchecked<ResultType> extends ReadActionTask<ResultType, RuntimeException> {

    @Override
    public synchronized ResultType run(final Runnable runnable) {
      result = null;
      exception = null;
      // The wrapper catches the RuntimeException inside the read action and keeps it, and it is
      // rethrown once runReadAction has returned.
      ApplicationManager.getApplication().runReadAction(new Runnable() {
        @Override
        public void run() {
          try {
            runnable.run();
          } catch (RuntimeException e) {
            exception = e;
          }
        }
      });
      if (exception != null) {
        throw exception;
      }
      return result;
    }
  }
}
