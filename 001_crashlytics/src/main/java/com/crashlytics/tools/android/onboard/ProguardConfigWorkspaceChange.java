/*
 * Writes the given ProGuard rules to a destination file as UTF-8. When a project config file is
 * supplied, it also puts an "-include" line with the destination's absolute path at the top of
 * that config, unless that exact line text is already in it. getOnboarder wraps one such change in
 * an onboarder whose getWorkspaceChanges returns just that change. A read or write failure on
 * either file becomes an OnboardException naming the destination.
 */
package com.crashlytics.tools.android.onboard;

import com.google.common.base.Optional;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Writes a kit's ProGuard configuration next to the project. When the project's own ProGuard
 * file is given, it is made to include the kit's file.
 */
public class ProguardConfigWorkspaceChange implements WorkspaceChange
{
    private final String _contents;
    private final File _destination;
    private final Optional<File> _projectConfig;

    public ProguardConfigWorkspaceChange(String contents, File destination, Optional<File> projectConfig)
    {
        _contents = contents;
        _destination = destination;
        _projectConfig = projectConfig;
    }

    /**
     * The parameters are final because the anonymous onboarder captures them, and each call to
     * getWorkspaceChanges builds a new change from the same values.
     */
    public static Onboarder getOnboarder(final String contents, final File destination,
                                         final Optional<File> projectConfig)
    {
        return new EmptyOnboarder()
        {
            @Override
            public List<WorkspaceChange> getWorkspaceChanges()
            {
                return Collections.<WorkspaceChange>singletonList(
                    new ProguardConfigWorkspaceChange(contents, destination, projectConfig));
            }
        };
    }

    @Override
    public void applyChange() throws OnboardException
    {
        try
        {
            // The destination is overwritten whole, and it is written before the include is added,
            // so the include names a file that has just been written.
            Files.asCharSink(_destination, StandardCharsets.UTF_8).write(_contents);
            if (_projectConfig.isPresent())
            {
                String include = "-include " + _destination.getAbsolutePath();
                // A missing project config counts as empty, so the write below creates it holding
                // only the include line.
                String config = _projectConfig.get().exists()
                    ? Files.asCharSource(_projectConfig.get(), StandardCharsets.UTF_8).read() : "";
                // The exact-text check stops repeated runs from stacking the same include line.
                if (!config.contains(include))
                {
                    // The include goes first, followed by the old contents unchanged, e.g. "-keep
                    // class A" becomes "-include /p/kit.pro\n-keep class A".
                    Files.asCharSink(_projectConfig.get(), StandardCharsets.UTF_8).write(include + "\n" + config);
                }
            }
        }
        catch (IOException e)
        {
            throw new OnboardException("Crashlytics could not write the ProGuard configuration " + _destination, e);
        }
    }
}
