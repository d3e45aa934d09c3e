// Stand-in for the IDE: a step run before or after a build; false stops the build.
package com.intellij.openapi.compiler;

public interface CompileTask {
  boolean execute(CompileContext context);
}
