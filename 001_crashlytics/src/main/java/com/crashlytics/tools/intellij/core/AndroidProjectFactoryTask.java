package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.AndroidProjectStructure;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.android.project.StandardAndroidProject;
import com.crashlytics.tools.android.project.StandardAndroidProjectFactory;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;

/**
 * Resolves a module's Android source layout inside a read action. Each path through the Runnable
 * sets either result or exception, never both.
 */
public class AndroidProjectFactoryTask extends ReadActionTask<AndroidProject, IOException> {

  public AndroidProject create(final Module module) throws IOException {

    return run(new Runnable() {
      @Override
      public void run() {
        try {
          // Get two versions of the .iml path. The virtual file version checks that the Module is
          // currently "loaded" into the project, the File checks that exists currently on disk.
          VirtualFile moduleFile = module.getModuleFile();
          File moduleFileOnDisk = new File(module.getModuleFilePath());

          DeveloperTools.logD("Module: " + moduleFile + " is loaded? " + module.isLoaded() + " " + moduleFile + " " + moduleFileOnDisk.exists());

          // Grab the .iml file path's parent (typically the root directory of a project)
          File imlFileParent = moduleFileOnDisk.getParentFile();
          // And mentally build a commonly used project layout convention (gradle, maven, others?)
          // module source-set-filetype with files in "src/main/<filetype>"
          File srcMainPath = new File(imlFileParent, "src/main/");
          // Flags used in the log messages below.
          boolean isGradle = IntelliJIdeProject.hasGradleAndroidBuildScript(module);
          boolean isMaven = IntelliJIdeProject.isMavenProject(module);
          // These two flags only feed the log lines below; they never change which paths are
          // resolved.
          boolean usesAtLeastOneIMLItem = false;
          boolean usesAtLeastOneDefaultItem = false;

          // Parse all of our values that may be located in the .iml file, including the "app" module's
          // root artifact file path and its resource dir artifact file path.
          ImlParser parser = new ImlParser(moduleFileOnDisk);
          AndroidImlConfiguration imlConfig = parser.getIMLConfig();

          // Continue looking with each:
          String rootFromIml = imlConfig.getRoot();
          String manifestFromIml = imlConfig.getManifest();
          String resFromIml = imlConfig.getRes();
          String assetsFromIml = imlConfig.getAssets();

          // For each path, use the value from the .iml when present, or fall back to the
          // default location.
          //
          // The resolved locations are stored in the AndroidProjectStructure, and are then
          // checked for existence, since once resolved they may not exist.
          File projectRoot;
          File mainSourceSetRoot;

          // And the same mechanism applies to each of the 3 resources we are trying to get.
          File manifest;
          File res;
          File assets;

          // A root from the .iml takes precedence over build-system detection. Gradle and Maven
          // modules default to src/main, and other modules use the .iml's own directory. Example:
          // /p/app/app.iml in a Gradle module gives a manifest at
          // /p/app/src/main/AndroidManifest.xml.
          if (rootFromIml != null) {
            usesAtLeastOneIMLItem = true;
            projectRoot = new File(rootFromIml);
            mainSourceSetRoot = projectRoot; // no source-sets are supported in this case!
          } else if (isGradle || isMaven) {
            // Match the assumptions above to find the sub-path projects.
            usesAtLeastOneDefaultItem = true;
            projectRoot = imlFileParent;
            mainSourceSetRoot = srcMainPath;
          } else {
            usesAtLeastOneDefaultItem = true;
            projectRoot = imlFileParent;
            mainSourceSetRoot = imlFileParent;
          }

          // Now that we have the base Source-Set location, process each of the 3 artifacts to
          // see which were found:
          if (manifestFromIml != null) {
            usesAtLeastOneIMLItem = true;
            // The manifest path from the .iml is module-relative, so it is resolved against the project root.
            manifest = new File(projectRoot, manifestFromIml);
          } else {
            usesAtLeastOneDefaultItem = true;
            manifest = new File(mainSourceSetRoot, "AndroidManifest.xml");
          }

          // As with the manifest, res and assets paths from the .iml are resolved against
          // projectRoot, not mainSourceSetRoot.
          if (resFromIml != null) {
            usesAtLeastOneIMLItem = true;
            res = new File(projectRoot, resFromIml);
          } else {
            usesAtLeastOneDefaultItem = true;
            res = new File(mainSourceSetRoot, "res");
          }

          if (assetsFromIml != null) {
            usesAtLeastOneIMLItem = true;
            assets = new File(projectRoot, assetsFromIml);
          } else {
            usesAtLeastOneDefaultItem = true;
            assets = new File(mainSourceSetRoot, "assets");
          }

          AndroidProjectStructure structure =
              new AndroidProjectStructure(projectRoot/*xRoot*/,
                  manifest/*xManifestFile*/,
                  res/*xResourceDir*/,
                  assets/*xAssetDir*/,
                  StandardAndroidProject.getDataDirectory(projectRoot),
                  StandardAndroidProject.getPropertiesLoc(projectRoot));

          // Refreshing IntelliJ's virtual file system picks up files written to disk since the
          // last scan. The returned VirtualFiles are discarded.
          LocalFileSystem.getInstance().refreshAndFindFileByIoFile(structure.getManifestFile());
          LocalFileSystem.getInstance().refreshAndFindFileByIoFile(structure.getResourceDir());

          // A missing artifact yields a null project rather than an exception. The extra checks
          // below are only logged; they show whether each artifact actually sits in the root
          // layout or the src/main layout.
          if (!structure.allExists()) {
            boolean ijManifestExists = new File(projectRoot, "AndroidManifest.xml").exists();
            boolean ijResExists = new File(projectRoot, "res").exists();
            boolean ijAssetsExists = new File(projectRoot, "assets").exists();

            boolean gradleManifestExists = new File(srcMainPath, "AndroidManifest.xml").exists();
            boolean gradleResExists = new File(srcMainPath, "res").exists();
            boolean gradleAssetsExists = new File(srcMainPath, "assets").exists();

            DeveloperTools.logD(String.format("Crashlytics found %s, a module missing required artifacts: %s , (Maven? %b), (Gradle %b), (Using any IML? %b), (Using any Default? %b) (Manifest-Found-In: root? %b src/main? %b) (Res-Found-In: root? %b src/main? %b) (Assets-Found-In: root? %b src/main? %b)", module.getName(), structure, isMaven, isGradle, usesAtLeastOneIMLItem, usesAtLeastOneDefaultItem, ijManifestExists, gradleManifestExists, ijResExists, gradleResExists, ijAssetsExists, gradleAssetsExists));
            result = null;
          } else {
            DeveloperTools.logD(String.format("Crashlytics found %s, a module with android project structure: %s , (Maven? %b), (Gradle %b), (Using any IML? %b), (Using any Default? %b)", module.getName(), structure, isMaven, isGradle, usesAtLeastOneIMLItem, usesAtLeastOneDefaultItem));
            StandardAndroidProjectFactory projectFactory;
            // Only Gradle detection picks the default factory. Maven and plain modules both get
            // the legacy factory.
            if(isGradle){
              projectFactory = new DefaultAndroidProjectFactory();
            } else {
              projectFactory = new LegacyAndroidProjectFactory();
            }

            result = projectFactory.create(structure);
          }

        } catch (ManifestData.ManifestIOException e) {
          DeveloperTools.logD(String.format("Crashlytics found %s, but was unable to parse its manifest.", module.getName()));
          exception = e; // fwd
        } catch (IOException e) {
          exception = e;
        } catch (Exception e) {
          exception = new IOException("Crashlytics could not parse Android project for module: " + module , e);
        }
      }
    });
  }

  public static class AndroidProjectCreationException extends Exception {
    public AndroidProjectCreationException(String description) {
      super(description);
    }
  }
}
