/*
 * Defines how kit updates are computed: each given kit comes back paired with an optional code
 * change, and dependency resolution may fail with DependencyException.
 */
package com.crashlytics.tools.android.onboard.kits.update;

import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.project.library.AndroidLibraryGraphFactory;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Optional;

import java.util.List;

public interface KitUpdateManager {
  List<Pair<Kit, Optional<CodeChange>>> getUpdateChangeList(List<Kit> kits)
      throws AndroidLibraryGraphFactory.DependencyException;
}
