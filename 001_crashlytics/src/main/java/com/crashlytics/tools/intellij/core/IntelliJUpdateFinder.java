/*
 * Finds plugin and managed-component updates for IntelliJ or Android Studio by asking a
 * CrashlyticsBridgeImpl for newer integrations. Each factory method fixes the platform name and a
 * pair of integration ids, and a system property switches both ids to their staging values.
 * findBootstrapperUpdate and findComponentsUpdate both go through getUpdate. It looks up the
 * integration, checks that the download opens as a zip, commits downloaded release notes and wraps
 * the file in a FileUpdate. Every failure in that path yields null rather than an exception.
 */
package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.ReleaseNotesManager;
import com.crashlytics.tools.bootstrap.FileUpdate;
import com.crashlytics.tools.bootstrap.UpdateFinder;
import com.crashlytics.tools.bootstrap.osgi.BundleFile;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.intellij.app.CrashlyticsBridgeImpl;
import com.crashlytics.tools.intellij.app.Integration;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * An implementation of the {@link UpdateFinder} interface that retrieves updates through a
 * {@link CrashlyticsBridgeImpl}.
 */
public class IntelliJUpdateFinder implements UpdateFinder {
  private static final String PLATFORM_IJ = "intellij";
  private static final String INTEGRATION_FEATURE_IJ = "com.crashlytics.tools.intellij.plugin";
  private static final String INTEGRATION_MANAGED_IJ = "com.crashlytics.tools.intellij.managed";
  private static final String STAGING_FEATURE_IJ = "com.furtakularapps.intellijplugin";
  private static final String STAGING_MANAGED_IJ = "com.furtakularapps.intellijmanaged";

  private static final String PLATFORM_AS = "androidstudio";
  private static final String INTEGRATION_FEATURE_AS = "com.crashlytics.tools.androidstudio.plugin";
  private static final String INTEGRATION_MANAGED_AS = "com.crashlytics.tools.androidstudio.managed";
  private static final String STAGING_FEATURE_AS = "com.furtakularapps.androidstudioplugin";
  private static final String STAGING_MANAGED_AS = "com.furtakularapps.androidstudiomanaged";

  /**
   * Read from the activator singleton when the finder is constructed, and used only to reach the
   * release notes manager.
   */
  private final AndroidIde _ide = CoreBundleActivator.getInstance().getIde();
  private final CrashlyticsBridgeImpl _provider;
  private final String _platform;

  private final String _featureId;
  private final String _pluginVersion;
  private final String _managedId;
  private final String _managedVersion;


  public static IntelliJUpdateFinder createIntelliJUpdateFinder(final CrashlyticsBridgeImpl provider,
      final String pluginVersion, final String managedVersion) {
    final String featureId;
    final String managedId;
    // Only the presence of the property is checked, not its value; the same check is repeated in
    // the Android Studio factory.
    if (System.getProperty("crashlytics.furtakular_updater") != null) {
      DeveloperTools.logW("*** Using furtakular updater instead of production!", null);
      featureId = STAGING_FEATURE_IJ;
      managedId = STAGING_MANAGED_IJ;
    } else {
      featureId = INTEGRATION_FEATURE_IJ;
      managedId = INTEGRATION_MANAGED_IJ;
    }

    return new IntelliJUpdateFinder(provider, PLATFORM_IJ, featureId, pluginVersion,
        managedId, managedVersion);
  }

  public static IntelliJUpdateFinder createAndroidStudioUpdateFinder(final CrashlyticsBridgeImpl provider,
      final String pluginVersion, final String managedVersion) {
    final String featureId;
    final String managedId;
    if (System.getProperty("crashlytics.furtakular_updater") != null) {
      DeveloperTools.logW("*** Using furtakular updater instead of production!", null);
      featureId = STAGING_FEATURE_AS;
      managedId = STAGING_MANAGED_AS;
    } else {
      featureId = INTEGRATION_FEATURE_AS;
      managedId = INTEGRATION_MANAGED_AS;
    }

    return new IntelliJUpdateFinder(provider, PLATFORM_AS, featureId, pluginVersion,
        managedId, managedVersion);
  }

  /**
   * Private, so instances come only from the two factory methods, which guarantee a matching
   * platform and id pair.
   */
  private IntelliJUpdateFinder(final CrashlyticsBridgeImpl provider, final String platform,
      final String featureId, final String pluginVersion,
      final String managedId, final String managedVersion) {
    _provider = provider;
    _platform = platform;
    _featureId = featureId;
    _managedId = managedId;
    _pluginVersion = pluginVersion;
    _managedVersion = managedVersion;
  }

  /**
   * Returns null in three cases: the bridge finds no integration for this platform, id and current
   * version; the download is not a readable zip; or anything throws.
   */
  private FileUpdate getUpdate(final String integration, final String currentVersion) {
    try {
      final Optional<Integration> found = _provider.findIntegration(_platform, integration, currentVersion);
      if (!found.isPresent()) {
        return null;
      }
      final File file = found.get().download;

      if (!isValidZip(file)) {
        DeveloperTools.logW("Invalid zip file for integration: " + file, null);
        // The bad download is removed so it is not reused; the boolean result of delete is
        // ignored.
        file.delete();
        return null;
      }

      // When we download a new plugin version, indicate that release notes have been updated.
      // Committing the downloaded notes tells the release notes listeners when something changed.
      ReleaseNotesManager rnm = _ide.getReleaseNotesManager();
      // Reached only after the zip check passes, so release notes are committed only for a
      // download that opened as a zip.
      rnm.commitDownloadedReleaseNotes();

      // The version comes from the downloaded file's name via BundleFile, not from the Integration
      // returned by the bridge.
      return new FileUpdate(file, BundleFile.getVersionFromFilename(file.getName()).toString());
    } catch (Exception e) {
      DeveloperTools.logW("Unexpected exception finding update for " + integration + " "
          + currentVersion, e);
      return null;
    }
  }

  @Override
  public FileUpdate findBootstrapperUpdate() {
    // The bootstrapper update is looked up with the feature id and the plugin version.
    return getUpdate(_featureId, _pluginVersion);
  }

  @Override
  public FileUpdate findComponentsUpdate() {
    // The components update is looked up with the managed id and the managed version.
    return getUpdate(_managedId, _managedVersion);
  }

  /**
   * A file counts as valid when java.util.zip.ZipFile opens it without an exception; entries are
   * not read. Errors while closing are ignored because the result is already decided.
   */
  private static boolean isValidZip(final File file) {
    ZipFile zipfile = null;
    try {
      zipfile = new ZipFile(file);
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      try {
        if (zipfile != null) {
          zipfile.close();
        }
      } catch (IOException e) {
        // eat this
      }
    }
  }
}
