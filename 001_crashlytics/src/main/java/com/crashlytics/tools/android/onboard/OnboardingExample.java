package com.crashlytics.tools.android.onboard;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Example sources shipped with the plugin, on which code directions are shown: an activity, the
 * offsets in it where code goes, a strings resource file and a build.gradle.
 */
public enum OnboardingExample
{
    ACTIVITY("examples/MainActivity.java.txt"),
    /** Properties: a location name ("imports", "fields" or a method name) to an offset in ACTIVITY. */
    ACTIVITY_LOCATIONS("examples/MainActivity.locations.properties"),
    STRING_RESOURCE("examples/strings.xml.txt"),
    BUILD_GRADLE(AndroidOnboarder.FILE_EXAMPLE_BUILD_GRADLE_ACTIVITY);

    private final String _resourcePath;

    OnboardingExample(String resourcePath)
    {
        _resourcePath = resourcePath;
    }

    public InputStream getStream() throws IOException
    {
        InputStream stream = OnboardingExample.class.getClassLoader().getResourceAsStream(_resourcePath);
        if (stream == null)
        {
            throw new IOException("Missing example resource: " + _resourcePath);
        }
        return stream;
    }

    public String get() throws IOException
    {
        InputStream stream = getStream();
        try
        {
            return new String(ByteStreams.toByteArray(stream), StandardCharsets.UTF_8);
        }
        finally
        {
            stream.close();
        }
    }
}
