// Stand-in for the IDE: a named library with its roots.
package com.intellij.openapi.roots.libraries;

import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;

public class Library {
  private final String _name;
  private List<VirtualFile> _roots = new ArrayList<VirtualFile>();

  Library(String name) {
    _name = name;
  }

  public String getName() {
    return _name;
  }

  public ModifiableModel getModifiableModel() {
    return new ModifiableModel();
  }

  public class ModifiableModel {
    private final List<VirtualFile> _newRoots = new ArrayList<VirtualFile>(_roots);

    public void addRoot(VirtualFile root, OrderRootType type) {
      // The type is ignored; the IDE keeps roots per root type.
      _newRoots.add(root);
    }

    public void commit() {
      _roots = _newRoots;
    }
  }
}
