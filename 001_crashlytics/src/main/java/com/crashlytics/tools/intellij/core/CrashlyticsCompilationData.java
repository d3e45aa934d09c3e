/*
 * Gathers Crashlytics build settings from an IntelliJ compile context and looks up the Crashlytics
 * resource file. buildCrashlyticsCompileData picks the first affected module that maps to an IDE
 * project, creates its Android project, and reads release and ProGuard flags from the scope user
 * data. It stores these in an immutable object. getResourceFile then searches the project's
 * filename index, which depends on the module and Android project found here. It can poll with
 * refreshes until the file appears or the time limit runs out.
 */
package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.ide.IdeProject;
import com.intellij.compiler.impl.CompositeScope;
import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

public class CrashlyticsCompilationData {

  private final IntelliJIDE _ide;
  private final AndroidProject _androidProject;
  private final IdeProject _ideProject;
  private final Module _module;
  private final CompileScope _compileScope;
  private final boolean _releaseMode;
  private final String _proguardConfigName;
  private final File _resourcePath;

  /**
   * Scope user-data keys are matched by their toString() text against these names, not by Key
   * identity.
   */
  private static final String RELEASE_BUILD_KEY = "RELEASE_BUILD_KEY";
  private static final String ANDROID_PROGUARD_CFG_PATH = "ANDROID_PROGUARD_CFG_PATH";

  public CrashlyticsCompilationData(IntelliJIDE ide,
                                    AndroidProject androidProject,
                                    IdeProject ideProject,
                                    Module module,
                                    CompileScope compileScope,
                                    boolean releaseMode,
                                    String proguardConfigName,
                                    File resourcePath) {
    _ide = ide;
    _androidProject = androidProject;
    _ideProject = ideProject;
    _module = module;
    _compileScope = compileScope;
    _releaseMode = releaseMode;
    _proguardConfigName = proguardConfigName;
    _resourcePath = resourcePath;

    DeveloperTools.logD("Crashlytics Compilation Information has Ide: " + (_ide != null) +
                        " has Android Project: " + (_androidProject != null) +
                        " has ideProject: " + (_ideProject != null) +
                        " has module: " + (_module != null) +
                        " has compileScope: " + (_compileScope != null) +
                        " has releaseMode: " + true +
                        " has proguard config: " + (_proguardConfigName != null) +
                        " has resource path: " + (_resourcePath != null));
  }

  /**
   * Never throws for a missing module. If no module maps to a project, module, androidProject,
   * ideProject and resourcePath are all returned as null.
   */
  public static CrashlyticsCompilationData buildCrashlyticsCompileData(IntelliJIDE ide, CompileContext context) {
    CompileScope compileScope = context.getCompileScope();

    Module[] modules = compileScope.getAffectedModules();
    AndroidProject androidProject = null;
    Module module = null;
    IdeProject ideProject = null;

    // Only the first module that resolves is used. If findProject or createAndroidProject throws
    // IOException, the exception is swallowed and the next module is tried.
    for (int i = 0; i < modules.length; i++) {
      try {
        IntelliJIdeProject thatIdeProject = ide.findProject(modules[i]);

        if (thatIdeProject != null) {
          ideProject = thatIdeProject;
          androidProject = ide.createAndroidProject(thatIdeProject);
          module = modules[i];
          break;
        }
      } catch (IOException e) {
      }
    }

    String path = module == null ? null : module.getModuleFilePath();
    // The resource path is the directory that holds the module file. It is null when no module was
    // found or the module has no file path.
    File resourcePath = path == null ? null : new File(path).getParentFile();

    Collection<CompileScope> scopes = new LinkedList<CompileScope>();

    // A composite scope is flattened one level, so flags set on any child scope are seen. A plain
    // scope is checked by itself.
    if (compileScope instanceof CompositeScope) {
      scopes = ((CompositeScope) compileScope).getScopes();
    } else {
      scopes.add(compileScope);
    }

    Boolean releaseMode = false;
    String proguardConfigName = null;

    // The ProGuard path is taken from the last matching key seen, so a later scope overwrites an
    // earlier one. Scanning stops after the first scope that carries the release key.
    for (CompileScope scope : scopes) {
      Map<Key, Object> userData = scope.exportUserData();

      for (Key key : userData.keySet()) {
        String keyString = key.toString();

        if (keyString.equals(RELEASE_BUILD_KEY)) {
          releaseMode = true;
        } else if (keyString.equals(ANDROID_PROGUARD_CFG_PATH)) {
          proguardConfigName = (String) userData.get(key);
        }
      }
      if (releaseMode) {
        break;
      }
    }

    return new CrashlyticsCompilationData(ide, androidProject, ideProject, module, compileScope,
                                          releaseMode, proguardConfigName, resourcePath);
  }

  /**
   * Calls methods on _androidProject and _module, so it must only be used when
   * buildCrashlyticsCompileData found a module. maxWait is in milliseconds.
   */
  public File getResourceFile(int maxWait) {
    final String resourceFileName = _androidProject.getResourceFile().getName();
    final Project iProject = _module.getProject();
    final GlobalSearchScope scope = _module.getModuleContentWithDependenciesScope();
    final File resourcePath = _resourcePath;

    return getResourceFile(maxWait, resourceFileName, iProject, scope, resourcePath);
  }

  /**
   * Looks up the Crashlytics resource file in the project, refreshing the resource path and
   * waiting up to maxWait milliseconds for it to appear if necessary.
   */
  private static File getResourceFile(int maxWait,
                                      final String resourceFileName,
                                      final Project iProject,
                                      final GlobalSearchScope scope,
                                      File resourcePath) {
    int wait = 0;
    File resourceFile = null;

    do {
      ReadActionTask.Unchecked<PsiFile[]> readAction = new ReadActionTask.Unchecked<PsiFile[]>();
      final ReadActionTask.Unchecked<PsiFile[]> finalReadAction = readAction;

      // Filename-index queries need IntelliJ read access. The lookup therefore runs through the
      // read-action helper, and the runnable stores its result there.
      final PsiFile[] files = readAction.run(new Runnable() {
        @Override
        public void run() {
          finalReadAction.result = FilenameIndex.getFilesByName(iProject, resourceFileName, scope);
        }
      });

      // If several files share the name, the first one the index returns is used.
      if (files.length > 0) {
        resourceFile =  new File(files[0].getVirtualFile().getCanonicalPath());
        break;
      } else if (maxWait > 0) {
        try {
          wait += 100;
          Thread.sleep(100);
        } catch (InterruptedException e) {
          // ignore and continue;
        }

        // A synchronous, recursive refresh of the resource directory lets a file written outside
        // the IDE reach the index before the next lookup.
        LocalFileSystem.getInstance().findFileByIoFile(resourcePath).refresh(false, true);
      }
    } while (wait < maxWait);

    // A null return means the time ran out. Callers must handle a missing file.
    if (resourceFile == null) {
      DeveloperTools.logD("Crashlytics was unable to find resource file in project.");
    }

    return resourceFile;
  }

  public boolean isReleaseMode() {
    return _releaseMode;
  }

  public AndroidProject getAndroidProject() {
    return _androidProject;
  }

  public IdeProject getIdeProject() {
    return _ideProject;
  }

  public Module getModule() { return _module; }

  public String getProguardConfigName() { return _proguardConfigName; }

  public File getResourcePath() { return _resourcePath; }
}
