// Stand-in for the IDE: a compile scope made of several scopes.
package com.intellij.compiler.impl;

import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Key;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CompositeScope implements CompileScope {
  private final Collection<CompileScope> _scopes;

  public CompositeScope(CompileScope... scopes) {
    _scopes = Arrays.asList(scopes);
  }

  public Collection<CompileScope> getScopes() {
    return _scopes;
  }

  @Override
  public Module[] getAffectedModules() {
    Set<Module> modules = new LinkedHashSet<Module>();
    for (CompileScope scope : _scopes) {
      modules.addAll(Arrays.asList(scope.getAffectedModules()));
    }
    return modules.toArray(new Module[0]);
  }

  @Override
  public Map<Key, Object> exportUserData() {
    Map<Key, Object> data = new LinkedHashMap<Key, Object>();
    for (CompileScope scope : _scopes) {
      data.putAll(scope.exportUserData());
    }
    return data;
  }
}
