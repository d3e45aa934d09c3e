package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.AndroidProjectStructure;
import com.crashlytics.tools.android.project.StandardAndroidProjectFactory;

import java.io.IOException;

public class AndroidGradleProjectFactory extends StandardAndroidProjectFactory {

    @Override
    public AndroidProject create(AndroidProjectStructure structure) throws IOException {
        // Gradle, not the IDE, builds these projects, so they get the type tag IntelliJIDE chooses
        // the Gradle build handler by.
        return super.createTypedProject(structure, IntelliJIDE.EXTERNAL_TOOL_BUILT_PROJECT_TYPE);
    }
}
