/*
 * Works out which of the given kits are installed in an IntelliJ project, and what Gradle edits
 * would move them to newer versions. getUpdateChangeList runs three steps in order.
 * getInstalledKits keys each installed kit by a module id built from its group, artifact and
 * installed version. getOutOfDateModules hands those ids to AndroidLibraryGraphFactory, which
 * returns a map from old ids to newer ones. generateCodeChangeList turns each map entry back into
 * its kit plus an optional Gradle change, and kits with no installed version are dropped in the
 * first step.
 */
package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.onboard.AndroidGradleUpdater;
import com.crashlytics.tools.android.onboard.Code;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.kits.update.KitUpdateManager;
import com.crashlytics.tools.android.project.library.AndroidLibraryGraphFactory;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.ivy.core.module.id.ModuleRevisionId;

public class IntelliJKitUpdateManager implements KitUpdateManager {
  private final IntelliJIdeProject _project;

  public IntelliJKitUpdateManager(IntelliJIdeProject project) {
    _project = project;
  }

  @Override
  public List<Pair<Kit, Optional<CodeChange>>> getUpdateChangeList(List<Kit> kits)
      throws AndroidLibraryGraphFactory.DependencyException {
    final Map<ModuleRevisionId, Kit> installed = getInstalledKits(_project, kits);
    final Map<ModuleRevisionId, ModuleRevisionId> updated = getOutOfDateModules(installed);
    return generateCodeChangeList(_project, installed, updated);
  }

  private static List<Pair<Kit, Optional<CodeChange>>> generateCodeChangeList(
      final IntelliJIdeProject project,
      final Map<ModuleRevisionId, Kit> installed,
      Map<ModuleRevisionId, ModuleRevisionId> updated) {
    // Lists.newArrayList copies the lazy Collections2 view straight away, so each entry is
    // converted exactly once, here, and not again on later reads of the list.
    return Lists.newArrayList(Collections2.transform(
        updated.entrySet(),
        new Function<Map.Entry<ModuleRevisionId, ModuleRevisionId>, Pair<Kit, Optional<CodeChange>>>() {
          @Override
          public Pair<Kit, Optional<CodeChange>> apply(Map.Entry<ModuleRevisionId, ModuleRevisionId> input) {
            final ModuleRevisionId oldVersion = input.getKey();
            final ModuleRevisionId newVersion = input.getValue();
            final Kit kit = installed.get(oldVersion);
            Optional<Code> gradleCode = project.getGradleCode();
            // Without project Gradle code there is nothing to edit, so the kit is still listed,
            // but its change is absent.
            if (gradleCode.isPresent()) {
              return Pair.pairOf(kit,
                  AndroidGradleUpdater.getUpdates(gradleCode.get(),
                      kit,
                      oldVersion,
                      newVersion));
            }
            return Pair.pairOf(kit, Optional.<CodeChange>absent());
          }
        }));
  }

  private static Map<ModuleRevisionId, Kit> getInstalledKits(
      IntelliJIdeProject project,
      List<Kit> availableKits) {
    final Map<ModuleRevisionId, Kit> installedKits =
        Maps.newHashMap();
    for (Kit kit : availableKits) {
      Optional<String> version = project.installedKitVersion(kit);
      if (version.isPresent()) {
        // The key is group, artifact and version, so a kit installed at version 2.1 is keyed as
        // its group and artifact at 2.1. Two kits with identical keys would leave only the later
        // one in the map.
        installedKits.put(versionToModuleRevisionId(kit, version.get()), kit);
      }
    }
    return installedKits;
  }

  private static Map<ModuleRevisionId, ModuleRevisionId> getOutOfDateModules(final Map<ModuleRevisionId, Kit> installed)
      throws AndroidLibraryGraphFactory.DependencyException {
    // The array is sized to the key set, so toArray fills it directly and does not allocate
    // another one.
    return AndroidLibraryGraphFactory.getOutOfDateModules(
        installed.keySet().toArray(new ModuleRevisionId[installed.size()]));
  }

  private static ModuleRevisionId versionToModuleRevisionId(Kit kit, String version) {
    return ModuleRevisionId.newInstance(kit.getGroupId(), kit.getArtifactId(), version);
  }
}
