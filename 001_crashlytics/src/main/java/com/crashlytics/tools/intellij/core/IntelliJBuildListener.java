package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.AndroidBuildHandler;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.DeobfuscationManager;
import com.crashlytics.tools.android.project.DeobsUploader;
import com.crashlytics.tools.android.proguard.ProguardConfig;
import com.crashlytics.tools.ide.android.AndroidPluginSupport;

import java.io.File;
import java.io.IOException;

/**
 * Build steps for modules the IDE builds itself: the build resources before the build, and after
 * it, when ProGuard ran, the mapping file stored for the build and uploaded, before the build
 * resources are cleaned up.
 */
public class IntelliJBuildListener implements BuildListener {

  private final DeobfuscationManager _deobsManager;
  private final AndroidBuildHandler _buildHandler;
  private final AndroidProject _androidProject;
  private final String _name;
  private final IntelliJIDE _ide;
  /**
   * The ProGuard configuration the build ran with; null when ProGuard did not run.
   */
  private final String _proguardConfigName;
  private final File _moduleFile;

  public IntelliJBuildListener(DeobfuscationManager deobsManager, AndroidBuildHandler buildHandler,
                               AndroidProject androidProject, String name, IntelliJIDE ide,
                               String proguardConfigName, File moduleFile) {
    _deobsManager = deobsManager;
    _buildHandler = buildHandler;
    _androidProject = androidProject;
    _name = name;
    _ide = ide;
    _proguardConfigName = proguardConfigName;
    _moduleFile = moduleFile;
  }

  @Override
  public boolean preBuild() {
    DeveloperTools.logD("Crashlytics pre-compilation for " + _name + " (IDE builder)");
    // A failure is logged and never stops the build.
    try {
      _buildHandler.updateBuildResources();
      _buildHandler.notifyBuildEvent();
    } catch (IOException e) {
      DeveloperTools.logE("Failed to update the resource file for " + _name, e);
    }
    return true;
  }

  @Override
  public boolean postBuild() {
    DeveloperTools.logD("Crashlytics post-compilation for " + _name + " (IDE builder)");
    // The mapping is stored under the build id, so this comes before the build id resource is
    // removed.
    final boolean stored = _proguardConfigName != null && storeDeobfuscationFile();
    _buildHandler.cleanBuildResources();
    if (stored) {
      uploadDeobfuscationFiles();
    }
    return true;
  }

  /**
   * The IDE writes the mapping where IntelliJProguardConfig says, relative to the module's folder.
   */
  private boolean storeDeobfuscationFile() {
    try {
      final IntelliJProguardConfig config = new IntelliJProguardConfig(_proguardConfigName);
      final File mapping = new File(_moduleFile.getParentFile(), config.getDeobfuscationFile().getPath());
      if (!mapping.isFile()) {
        DeveloperTools.logW("Crashlytics found no ProGuard mapping for " + _name + " at " + mapping, null);
        return false;
      }
      _deobsManager.storeDeobfuscationFile(mapping, ProguardConfig.PROGUARD_ID, config.getVersion());
      return true;
    } catch (IOException e) {
      DeveloperTools.logE("Crashlytics could not store the ProGuard mapping for " + _name, e);
      return false;
    }
  }

  /**
   * Files that fail to upload stay stored; the periodic upload is started to send them later.
   */
  private void uploadDeobfuscationFiles() {
    boolean sent = false;
    try {
      sent = new DeobsUploader(DeveloperTools.getWebApi())
          .uploadDeobfuscationFiles(_deobsManager, _androidProject.getApiKey());
    } catch (IOException e) {
      DeveloperTools.logW("Crashlytics could not upload the ProGuard mapping for " + _name, e);
    }
    if (!sent) {
      _ide.startUploadingDeobfuscationFiles(AndroidPluginSupport.UPLOAD_DEOBS_STARTUP_DELAY_MS);
    }
  }
}
