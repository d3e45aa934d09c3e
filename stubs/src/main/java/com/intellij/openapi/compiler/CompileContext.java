// Stand-in for the IDE: the build that a compile task runs in.
package com.intellij.openapi.compiler;

public interface CompileContext {
  CompileScope getCompileScope();
}
