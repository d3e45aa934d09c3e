package com.crashlytics.tools.intellij.core;

/**
 * The factory for modules with a Gradle Android build script: their projects are typed as built by
 * an external tool.
 */
public class DefaultAndroidProjectFactory extends AndroidGradleProjectFactory {
}
