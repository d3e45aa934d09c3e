/*
 * Lets the user pick a file through the app window, filtered by extension. The last chosen file's
 * absolute path is kept under a preference key, passed back as the starting location on the next
 * call, and committed to the IDE's preferences after each selection.
 */
package com.crashlytics.swing;

import com.crashlytics.api.storage.preferences.Preferences;
import com.crashlytics.tools.ide.app.AppWindow;
import com.google.common.base.Optional;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filtered by extension. The path of the last selection is stored
 * in the preferences and passed to the window when choosing again.
 */
public class FileChooser {
  
  private final AppWindow _window;
  private final String _directions;
  private final String _description;
  private final String _extension;
  private final Preferences _preferences;
  private final String _locationPreferenceKey;

  public FileChooser(final AppWindow window,
      final Preferences preferences,
      final String locationPreferenceKey,
      final String directions,
      final String description, final String extension) {
    _window = window;
    _directions = directions;
    _description = description;
    _extension = extension;
    _preferences = preferences;
    _locationPreferenceKey = locationPreferenceKey;
  }
  
  public File getFile() {
    final Optional<String> lastSelectedFilePath = _preferences.getString(_locationPreferenceKey);
    
    final File selectedFile = _window.selectFile(_directions,
                                createFileFilter(), lastSelectedFilePath);
    // A null result means nothing was chosen, and the stored path is left unchanged.
    if (selectedFile != null) {
      _preferences.putString(_locationPreferenceKey, selectedFile.getAbsolutePath());
      _window.getIde().commitPreferences(_preferences, null);
    }
    
    return selectedFile;
  }

  private FileFilter createFileFilter() {
    // With IntelliJ naming, only files whose names end with the extension are accepted, and
    // folders are not. Otherwise folders are accepted too, so the user can navigate, unless their
    // names end in ".app". Only the file name is lowercased: with extension ".zip", "Report.ZIP"
    // is accepted.
    if (_window.getIde().usesIntellijNaming()) {
      return new FileFilter() {
        @Override public boolean accept(final File f) {
          return f.getName().toLowerCase().endsWith(_extension);
        }
        
        @Override public String getDescription() {
          return _description;
        }
      };
    } else {
      return new FileFilter() {
        @Override public boolean accept(final File f) {
          return (f.isDirectory() && !f.getName().toLowerCase().endsWith(".app"))
            || f.getName().toLowerCase().endsWith(_extension);
        }
        
        @Override public String getDescription() {
          return _description;
        }
      };
    }
  }
}
