/*
 * Asks the window for a directory under a fixed dialog title, starting from an optional path.
 */
package com.crashlytics.tools.ide.app;

import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.io.File;

public class DirectorySelector {
  private final String _dialogTitle;
  private final AppWindow _window;

  public DirectorySelector(AppWindow window, String dialogTitle) {
    _window = window;
    _dialogTitle = dialogTitle;
  }

  /**
   * If selectDirectory returns null, the result falls back to selectedPath as a File; it is absent
   * only when both are missing.
   */
  public Optional<File> getDirectory(Optional<String> selectedPath) {
    File selectedDirectory = _window.selectDirectory(_dialogTitle, selectedPath);
    return Optional.fromNullable(selectedDirectory)
        .or(selectedPath.transform(new Function<String, File>() {
          @Override
          public File apply(final String path) {
            return new File(path);
          }
        }));
  }
}
