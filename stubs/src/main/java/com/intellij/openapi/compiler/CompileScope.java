// Stand-in for the IDE: what a build covers: its modules and the data the build was started with.
package com.intellij.openapi.compiler;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Key;

import java.util.Map;

public interface CompileScope {
  Module[] getAffectedModules();

  Map<Key, Object> exportUserData();
}
