package com.crashlytics.tools.android.onboard;

/**
 * The Gradle plugin a kit build needs: its id for "apply plugin", its classpath artifact and the
 * repository the buildscript fetches it from.
 */
public class PluginDescriptor
{
    public final String pluginId;
    public final String groupId;
    public final String artifactId;
    public final String version;
    public final Repository repository;

    public PluginDescriptor(String pluginId, String groupId, String artifactId, String version, Repository repository)
    {
        this.pluginId = pluginId;
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.repository = repository;
    }

    public String getClasspathDependency()
    {
        return groupId + ":" + artifactId + ":" + version;
    }
}
