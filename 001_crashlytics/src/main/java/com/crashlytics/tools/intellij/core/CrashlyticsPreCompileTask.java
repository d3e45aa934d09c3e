/*
 * Compile task that forwards to the IDE's pre-compile step until disable() is called, then returns
 * true without doing work; both methods share one lock, so disabling waits for a running call.
 */
package com.crashlytics.tools.intellij.core;

import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileTask;

public class CrashlyticsPreCompileTask implements CompileTask {

    private boolean enabled = true;
    private final IntelliJIDE _ide;

    public CrashlyticsPreCompileTask(IntelliJIDE ide) {
        _ide = ide;
    }

    public synchronized void disable() {
        enabled = false;
    }

    @Override
    public synchronized boolean execute(CompileContext context) {
        if(enabled) {
            return _ide.preCompileTask(context);
        } else {
            return true;
        }
    }
}
