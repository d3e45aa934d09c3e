// Stand-in for the IDE: a table of libraries, changed through a model and then committed.
package com.intellij.openapi.roots.libraries;

import java.util.ArrayList;
import java.util.List;

public class LibraryTable {
  private List<Library> _libraries;

  public LibraryTable(List<Library> libraries) {
    _libraries = new ArrayList<Library>(libraries);
  }

  /**
   * Returns the live list, where the IDE's LibraryTable returns an array.
   */
  public List<Library> getLibraries() {
    return _libraries;
  }

  public ModifiableModel getModifiableModel() {
    return new ModifiableModel();
  }

  public class ModifiableModel {
    private final List<Library> _newLibraries = new ArrayList<Library>(_libraries);

    public Library[] getLibraries() {
      return _newLibraries.toArray(new Library[0]);
    }

    public void removeLibrary(Library library) {
      _newLibraries.remove(library);
    }

    public Library createLibrary(String name) {
      Library library = new Library(name);
      _newLibraries.add(library);
      return library;
    }

    public void commit() {
      _libraries = _newLibraries;
    }
  }
}
