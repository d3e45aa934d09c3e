package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.AndroidProjectStructure;
import com.crashlytics.tools.android.project.StandardAndroidProjectFactory;

import java.io.IOException;

public class AndroidGradleProjectFactory extends StandardAndroidProjectFactory {

    @Override
    public AndroidProject create(AndroidProjectStructure structure) throws IOException {
        // Same as the IntelliJ factory except the type tag, "GRADLE_BUILT".
        return super.createTypedProject(structure, "GRADLE_BUILT");
    }
}
