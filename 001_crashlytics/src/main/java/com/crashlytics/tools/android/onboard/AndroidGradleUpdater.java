/*
 * Finds each quoted dependency string in build.gradle that is exactly the kit's old
 * "group:artifact:revision", optionally followed by an "@" suffix, and builds one CodeChange that
 * swaps that revision for the new one; nothing is written here.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.GradleTokenizer;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.ivy.core.module.id.ModuleRevisionId;

/**
 * Rewrites the version of an installed kit in build.gradle.
 */
public class AndroidGradleUpdater
{
    /**
     * A change that replaces oldVersion's revision with newVersion's in every dependency string
     * "group:artifact:revision" of the kit; absent when build.gradle declares none.
     */
    public static Optional<CodeChange> getUpdates(Code gradleCode,
                                                  Kit kit,
                                                  ModuleRevisionId oldVersion,
                                                  ModuleRevisionId newVersion)
    {
        try
        {
            // Matching is whole-string, so "g:a:1.0" matches "g:a:1.0@aar" but not "g:a:1.0.1".
            String declared = oldVersion.getOrganisation() + ":" + oldVersion.getName() + ":" + oldVersion.getRevision();
            List<CodeChange.BlockChange> changes = new ArrayList<CodeChange.BlockChange>();
            for (GradleTokenizer.Token token : new GradleTokenizer(gradleCode.getCode()).getTokens())
            {
                if (token.type == GradleTokenizer.Type.STRING
                    && (token.text.equals(declared) || token.text.startsWith(declared + "@")))
                {
                    // The token starts at its opening quote; the revision ends the coordinates.
                    int revisionStart = token.start + 1 + declared.length() - oldVersion.getRevision().length();
                    // For "com.x:kit:1.0" (13 characters) in a token starting at 20, the revision
                    // spans 31 to 34 and the new one is inserted at 34, keeping any "@" suffix.
                    int revisionEnd = token.start + 1 + declared.length();
                    changes.add(new CodeChange.Deletion(revisionStart, revisionEnd, HasChange.ChangePriority.UPDATE));
                    changes.add(new CodeChange.Insertion(revisionEnd, newVersion.getRevision(),
                        HasChange.ChangePriority.UPDATE));
                }
            }
            // No matching string yields absent, not an empty change.
            if (changes.isEmpty())
            {
                return Optional.absent();
            }
            return Optional.of(new CodeChange("build.gradle", gradleCode, changes));
        }
        catch (IOException e)
        {
            // A read failure is logged and reported as absent, the same result as a file with no
            // match; kit is used only in this message.
            DeveloperTools.logW("Crashlytics could not read build.gradle to update " + kit.getPrettyName(), e);
            return Optional.absent();
        }
    }
}
