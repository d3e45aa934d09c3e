/*
 * Searches a module's ordered dependencies for the first library whose name is the given prefix
 * plus exactly one more hyphenated part, and returns that last part as the version. The class is
 * its own Predicate: tryFind runs apply over the order entries, and the transform turns the first
 * match into a version string. A dependency on another module also matches when that module holds
 * such a library, and the version is then read from that module by the same search.
 */
package com.crashlytics.tools.intellij.core;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.ModuleOrderEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;

import java.util.Arrays;

public class LibraryFinder implements Predicate<OrderEntry> {

  private final String _libraryNamePrefix;

  public LibraryFinder(String libraryNamePrefix) {
    _libraryNamePrefix = libraryNamePrefix;
  }

  public Optional<String> getExternalLibraryVersion(Module module) {
    return Iterables.tryFind(
        Arrays.asList(ModuleRootManager.getInstance(module).getOrderEntries()),
        this).transform(new Function<OrderEntry, String>() {
      public String apply(OrderEntry input) {
        if (input instanceof ModuleOrderEntry) {
          // apply accepted this module entry only after the same lookup on its module came back
          // present, so get() has a value here.
          return getExternalLibraryVersion(((ModuleOrderEntry) input).getModule()).get();
        }
        String[] split = input.getPresentableName().split("-");
        return split[split.length - 1];
      }
    });
  }

  public boolean apply(OrderEntry input) {
    return inputLibraryNameStartsWith(input, _libraryNamePrefix) ||
        inputHasExternalLibrary(input);
  }

  private boolean inputLibraryNameStartsWith(OrderEntry input, String libraryNamePrefix) {
    if (!(input instanceof LibraryOrderEntry)) return false;

    String presentableName = input.getPresentableName();
    return presentableName != null && libraryNameStartsWith(presentableName, libraryNamePrefix);
  }

  private boolean inputHasExternalLibrary(OrderEntry input) {
    if (!(input instanceof ModuleOrderEntry)) return false;

    Module module = ((ModuleOrderEntry) input).getModule();
    return module != null && getExternalLibraryVersion(module).isPresent();
  }

  public static boolean libraryNameStartsWith(String library, String name) {
    // Example: "core-1.2" against "core" has 1 - 0 = 1 extra hyphen and matches, while
    // "core-ndk-1.0" has 2 and does not.
    int hyphenDifference = occurrences(library, "-") - occurrences(name, "-");
    return hyphenDifference == 1 && library.startsWith(name);
  }

  private static int occurrences(String string, String sequence) {
    return (string.length() - string.replace(sequence, "").length()) / sequence.length();
  }
}
