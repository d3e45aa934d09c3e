package com.crashlytics.tools.utils;

import com.crashlytics.tools.android.DeveloperTools;

import java.io.File;

/**
 * A user who moved over from the earlier plugin is marked by a flag file in the data root; the
 * flag is read once and then cleared.
 */
public class MigrationUtils {
  private static final File MIGRATED_USER_FLAG = new File(DeveloperTools.CRASHLYTICS_DATA_ROOT, ".migratedUser");
  private static final boolean IS_MIGRATED_USER = MIGRATED_USER_FLAG.exists();

  /**
   * The flag as read at the start, before it is cleared.
   */
  public static boolean isMigratedUser() {
    return IS_MIGRATED_USER;
  }

  public static void clearMigratedUserFlag() {
    if (MIGRATED_USER_FLAG.exists() && !MIGRATED_USER_FLAG.delete()) {
      DeveloperTools.logW("Could not clear migrated user flag " + MIGRATED_USER_FLAG, null);
    }
  }
}
