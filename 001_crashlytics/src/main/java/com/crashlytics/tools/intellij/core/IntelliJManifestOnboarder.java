package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.onboard.Code;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.ManifestOnboarder;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.android.project.ManifestProvider;
import com.crashlytics.tools.ide.app.onboard.IntellijCode;
import com.google.common.base.Optional;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.IOException;

/**
 * Onboards the manifest through the editor's document, so the changes go through IntelliJ's
 * write commands and the open editor shows them.
 */
public class IntelliJManifestOnboarder extends ManifestOnboarder {

  private final ManifestProvider _manifestProvider;
  /**
   * The project the write commands run in; null unless the manifest comes from an IntelliJ module.
   */
  private final Project _project;

  public IntelliJManifestOnboarder(ManifestProvider manifestProvider, Optional<String> apiKey,
                                   Optional<Kit> kit, boolean injectInternetPermission) {
    super(manifestProvider, apiKey,
        kit.isPresent() ? Optional.of(kit.get().getPrettyName()) : Optional.<String>absent(),
        injectInternetPermission);
    _manifestProvider = manifestProvider;
    _project = manifestProvider instanceof IntelliJManifestProvider
        ? ((IntelliJManifestProvider) manifestProvider).getProject() : null;
  }

  @Override
  protected Code getManifestCode() throws ManifestData.ManifestIOException {
    final File manifestFile = _manifestProvider.getManifestFile();
    try {
      return IntellijCode.fromFile(manifestFile, _project);
    } catch (IOException e) {
      throw new ManifestData.ManifestIOException(
          "Crashlytics could not open the manifest " + manifestFile, e);
    }
  }
}
