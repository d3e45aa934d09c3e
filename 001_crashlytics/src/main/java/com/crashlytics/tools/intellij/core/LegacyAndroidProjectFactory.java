/*
 * Creates Android project objects like the standard factory, except that each one is built through
 * createTypedProject with the fixed type string "IDE_BUILT".
 */
package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.AndroidProjectStructure;
import com.crashlytics.tools.android.project.StandardAndroidProjectFactory;

import java.io.IOException;

public class LegacyAndroidProjectFactory extends StandardAndroidProjectFactory {

  @Override public AndroidProject create(AndroidProjectStructure structure) throws IOException {
    return super.createTypedProject(structure, "IDE_BUILT");
  }
}
