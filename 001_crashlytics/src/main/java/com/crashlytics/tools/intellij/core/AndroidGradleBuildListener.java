/*
 * Hooks a Gradle-built Android module into the build: before it, the build handler's resources are
 * refreshed and a build event is reported; after it, those resources are cleaned. Both hooks
 * return true even when the refresh fails, so a resource error never stops the build.
 */
package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.AndroidBuildHandler;
import com.crashlytics.tools.android.project.AndroidProject;

import java.io.IOException;

public class AndroidGradleBuildListener implements BuildListener {

    private final String _name;
    private final IntelliJIDE _ide;
    private final AndroidBuildHandler _buildHandler;

    public AndroidGradleBuildListener(AndroidBuildHandler buildHandler, AndroidProject androidProject, String name, IntelliJIDE ide) {
        _buildHandler = buildHandler;
        _name = name;
        _ide = ide;
    }

    @Override
    public boolean preBuild() {
        DeveloperTools.logD("Crashlytics pre-compilation for " + _name + " (gradle builder)");

        try {
            _buildHandler.updateBuildResources();
            // Skipped when updateBuildResources throws, because both calls share one try block.
            _buildHandler.notifyBuildEvent();
        } catch (IOException e) {
            DeveloperTools.logE("Failed to update the resource file for " + _name, e);
        }
        return true;
    }

    @Override
    public boolean postBuild() {
        DeveloperTools.logD("Crashlytics post-compilation for " + _name + " (gradle builder)");
        _buildHandler.cleanBuildResources();
        return true;
    }
}
