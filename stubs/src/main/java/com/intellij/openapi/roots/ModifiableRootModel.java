// Stand-in for the IDE: a copy of a module's roots, changed and then committed.
package com.intellij.openapi.roots;

import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;

import java.util.List;

public class ModifiableRootModel {
  private final ModuleRootManager _manager;
  private final LibraryTable _moduleLibraryTable;

  ModifiableRootModel(ModuleRootManager manager, List<Library> moduleLibraries) {
    _manager = manager;
    _moduleLibraryTable = new LibraryTable(moduleLibraries);
  }

  public LibraryTable getModuleLibraryTable() {
    return _moduleLibraryTable;
  }

  public void commit() {
    _manager.setModuleLibraries(_moduleLibraryTable.getLibraries());
  }
}
