// Stand-in for the IDE: what a file chooser may pick.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;

public class FileChooserDescriptor {
  private final boolean _chooseFiles;
  private final boolean _chooseFolders;
  private String _title;
  private String _description;

  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseJars,
                               boolean chooseJarsAsFiles, boolean chooseJarContents, boolean chooseMultiple) {
    // Jars count as plain files, and chooseJarContents and chooseMultiple are ignored, unlike the
    // IDE's descriptor.
    _chooseFiles = chooseFiles || chooseJars || chooseJarsAsFiles;
    _chooseFolders = chooseFolders;
  }

  public boolean isFileSelectable(VirtualFile file) {
    return new File(file.getPath()).isDirectory() ? _chooseFolders : _chooseFiles;
  }

  public void setTitle(String title) {
    _title = title;
  }

  public void setDescription(String description) {
    _description = description;
  }

  boolean isChooseFiles() {
    return _chooseFiles;
  }

  boolean isChooseFolders() {
    return _chooseFolders;
  }

  String getTitle() {
    return _title;
  }

  String getDescription() {
    return _description;
  }
}
