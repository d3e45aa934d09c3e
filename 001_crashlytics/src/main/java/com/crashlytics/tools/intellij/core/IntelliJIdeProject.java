package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Code;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.ide.android.AndroidIdeProject;
import com.crashlytics.tools.ide.app.onboard.IntellijCode;
import com.crashlytics.tools.utils.FileUtils;
import com.crashlytics.tools.utils.GradleParser;
import com.crashlytics.tools.utils.GradleTokenizer;
import com.google.common.base.Optional;
import com.intellij.openapi.module.Module;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An IntelliJ module that holds an Android project. Its Gradle files are the build.gradle beside
 * the module file and the gradle.properties in the IntelliJ project's folder.
 */
public class IntelliJIdeProject extends AndroidIdeProject {

  private static final String BUILD_GRADLE = "build.gradle";
  private static final String GRADLE_PROPERTIES = "gradle.properties";
  private static final String POM_XML = "pom.xml";
  private static final String BUILD_PROPERTIES_BLOCK = "crashlytics";

  private final Module _module;

  private IntelliJIdeProject(Module module, AndroidProject androidProject) {
    super(androidProject);
    _module = module;
  }

  /**
   * @throws AndroidProjectFactoryTask.AndroidProjectCreationException when the module lacks the
   *         manifest, res or assets an Android project needs.
   */
  public static IntelliJIdeProject createFromModule(Module module)
      throws AndroidProjectFactoryTask.AndroidProjectCreationException, IOException {
    final AndroidProject androidProject = new AndroidProjectFactoryTask().create(module);
    if (androidProject == null) {
      throw new AndroidProjectFactoryTask.AndroidProjectCreationException(
          "Crashlytics found no Android project in module: " + module.getName());
    }
    return new IntelliJIdeProject(module, androidProject);
  }

  /**
   * True when the module's folder has a build.gradle that applies an Android plugin.
   */
  public static boolean hasGradleAndroidBuildScript(Module module) {
    final File buildScript = new File(getModuleDir(module), BUILD_GRADLE);
    try {
      return buildScript.isFile() && FileUtils.fileToString(buildScript).contains("android");
    } catch (IOException e) {
      DeveloperTools.logW("Crashlytics could not read " + buildScript, e);
      return false;
    }
  }

  public static boolean isMavenProject(Module module) {
    return new File(getModuleDir(module), POM_XML).isFile();
  }

  private static File getModuleDir(Module module) {
    return new File(module.getModuleFilePath()).getParentFile();
  }

  public Module getModule() {
    return _module;
  }

  @Override
  public String getName() {
    return _module.getName();
  }

  public boolean isGradleProject() {
    return hasGradleAndroidBuildScript(_module);
  }

  public boolean isMavenProject() {
    return isMavenProject(_module);
  }

  @Override
  public boolean isUsingMaven() {
    return isMavenProject();
  }

  /**
   * Kits come as Android libraries, which only a Gradle build can take in.
   */
  @Override
  public boolean isOnboardable() {
    return isGradleProject();
  }

  /**
   * True when the manifest could be read and holds an API key.
   */
  public boolean hasCrashlytics(Optional<ManifestData> manifestData) {
    return manifestData.isPresent() && manifestData.get().getApiKey() != null;
  }

  @Override
  public boolean hasKit(Kit kit) {
    return installedKitVersion(kit).isPresent();
  }

  /**
   * The version of the kit's library among the module's dependencies, e.g. "2.5.1" for
   * "crashlytics-2.5.1".
   */
  @Override
  public Optional<String> installedKitVersion(Kit kit) {
    return new LibraryFinder(kit.getArtifactId()).getExternalLibraryVersion(_module);
  }

  public Optional<Code> getGradleCode() {
    return getCode(new File(getModuleDir(_module), BUILD_GRADLE));
  }

  public Optional<Code> getGradlePropertiesCode() {
    return getCode(new File(_module.getProject().getBasePath(), GRADLE_PROPERTIES));
  }

  /**
   * The values the build.gradle's crashlytics block gives the named properties; names the block
   * does not set are left out. Absent without a build.gradle.
   */
  @Override
  public Optional<Map<String, String>> getBuildPropertyValues(List<String> buildProperties) {
    final Optional<Code> gradleCode = getGradleCode();
    if (!gradleCode.isPresent()) {
      return Optional.absent();
    }
    final Map<String, String> values = new HashMap<String, String>();
    try {
      final GradleParser parser = new GradleParser(new GradleTokenizer(gradleCode.get().getCode()));
      final Optional<GradleParser.Block> block = parser.getRoot().getChild(BUILD_PROPERTIES_BLOCK);
      if (block.isPresent()) {
        for (GradleParser.Statement statement : block.get().getStatements()) {
          if (buildProperties.contains(statement.firstWord()) && statement.tokens.size() > 1) {
            values.put(statement.firstWord(), statement.tokens.get(1).text);
          }
        }
      }
    } catch (IOException e) {
      DeveloperTools.logW("Crashlytics could not read the build properties of " + getName(), e);
      return Optional.absent();
    }
    return Optional.of(values);
  }

  private Optional<Code> getCode(File file) {
    if (!file.isFile()) {
      return Optional.absent();
    }
    try {
      return Optional.<Code>of(IntellijCode.fromFile(file, _module.getProject()));
    } catch (IOException e) {
      DeveloperTools.logW("Crashlytics could not open " + file, e);
      return Optional.absent();
    }
  }
}
