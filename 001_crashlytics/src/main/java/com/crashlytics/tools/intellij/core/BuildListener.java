/*
 * Pair of hooks run before and after a build, each returning a boolean.
 */
package com.crashlytics.tools.intellij.core;

public interface BuildListener {

    public boolean preBuild();

    public boolean postBuild();

}
