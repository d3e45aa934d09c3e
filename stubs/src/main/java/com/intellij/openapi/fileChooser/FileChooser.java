// Stand-in for the IDE: the file chooser, a JFileChooser that offers what the descriptor allows.
package com.intellij.openapi.fileChooser;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class FileChooser {
  /**
   * @return the chosen file, or null when the dialog is cancelled
   */
  public static VirtualFile chooseFile(Component parent, final FileChooserDescriptor descriptor, VirtualFile toSelect) {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle(descriptor.getTitle());
    chooser.setFileSelectionMode(descriptor.isChooseFiles()
        ? (descriptor.isChooseFolders() ? JFileChooser.FILES_AND_DIRECTORIES : JFileChooser.FILES_ONLY)
        : JFileChooser.DIRECTORIES_ONLY);
    chooser.setAcceptAllFileFilterUsed(false);
    chooser.setFileFilter(new FileFilter() {
      @Override
      public boolean accept(File file) {
        // Folders stay listed so that one can open them.
        return file.isDirectory() || descriptor.isFileSelectable(LocalFileSystem.getInstance().findFileByIoFile(file));
      }

      @Override
      public String getDescription() {
        return descriptor.getDescription() == null ? "" : descriptor.getDescription();
      }
    });
    if (toSelect != null) {
      chooser.setSelectedFile(new File(toSelect.getPath()));
    }
    if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
      return null;
    }
    VirtualFile chosen = LocalFileSystem.getInstance().findFileByIoFile(chooser.getSelectedFile());
    return chosen != null && descriptor.isFileSelectable(chosen) ? chosen : null;
  }
}
