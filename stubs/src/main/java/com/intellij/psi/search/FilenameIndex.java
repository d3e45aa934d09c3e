// Stand-in for the IDE's FilenameIndex: finds files by name under a scope's folders.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FilenameIndex {
  /**
   * @return the files with exactly this name under the scope's folders, parsed as they are now
   */
  public static PsiFile[] getFilesByName(Project project, String name, GlobalSearchScope scope) {
    List<PsiFile> files = new ArrayList<PsiFile>();
    for (File root : scope.getRoots()) {
      List<Path> paths;
      try (Stream<Path> walk = Files.walk(root.toPath())) {
        paths = walk.filter(p -> p.getFileName().toString().equals(name) && Files.isRegularFile(p))
            .sorted().collect(Collectors.toList());
      } catch (IOException e) {
        continue;
      }
      for (Path path : paths) {
        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByIoFile(path.toFile());
        PsiFile file = virtualFile == null ? null : PsiManager.getInstance(project).findFile(virtualFile);
        if (file != null) {
          files.add(file);
        }
      }
    }
    return files.toArray(new PsiFile[0]);
  }
}
