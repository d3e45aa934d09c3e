// Stand-in for the IDE's PsiManager: reads a file from disk and parses it (Java by JavaParser).
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PsiManager {
  private static final PsiManager INSTANCE = new PsiManager();

  public static PsiManager getInstance(Project project) {
    return INSTANCE;
  }

  /**
   * @return the file parsed as it is on disk now, or null if it can't be read
   */
  public PsiFile findFile(VirtualFile file) {
    String text;
    try {
      text = new String(Files.readAllBytes(new File(file.getCanonicalPath()).toPath()),
                        StandardCharsets.UTF_8);
    } catch (IOException e) {
      return null;
    }
    return file.getName().endsWith(".java")
        ? JavaPsiBuilder.parse(file, text)
        : new PsiFile(file, text, Language.ANY);
  }
}
