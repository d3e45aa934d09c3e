// Stand-in for the IDE's search scope: the folders that a search looks under.
package com.intellij.psi.search;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class GlobalSearchScope {
  private final List<File> _roots;

  /**
   * @param roots the folders searched, each with everything under it
   */
  public GlobalSearchScope(File... roots) {
    _roots = Arrays.asList(roots);
  }

  List<File> getRoots() {
    return _roots;
  }
}
