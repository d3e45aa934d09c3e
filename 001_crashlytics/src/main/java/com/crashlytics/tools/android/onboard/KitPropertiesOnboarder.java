/*
 * Compares kits and their versions against the text of the kits properties file and returns one
 * CodeChange. A listed kit with another version gets a deletion and insertion of the version at
 * UPDATE priority. An unlisted kit gets a line appended at NEW priority.
 */
package com.crashlytics.tools.android.onboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists kits in a kits properties file, one "group:artifact:version" line each. A kit listed at
 * another version gets its version replaced.
 */
public class KitPropertiesOnboarder extends EmptyOnboarder
{
    private static final String TITLE = "kits.properties";

    public static class KitVersionPair
    {
        public final Kit kit;
        public final String version;

        public KitVersionPair(Kit kit, String version)
        {
            this.kit = kit;
            this.version = version;
        }
    }

    private final Code _code;
    private final List<KitVersionPair> _kits;

    public KitPropertiesOnboarder(Code code, List<KitVersionPair> kits)
    {
        _code = code;
        _kits = kits;
    }

    @Override
    public List<CodeChange> getCodeChanges() throws OnboardException
    {
        String source = PropertiesOnboarder.readCode(_code, TITLE);
        String newLine = AndroidOnboarder.getLineSeparator(source);
        List<CodeChange.BlockChange> changes = new ArrayList<CodeChange.BlockChange>();
        StringBuilder added = new StringBuilder();
        for (KitVersionPair pair : _kits)
        {
            String artifact = pair.kit.getUnversionedBareGradleDependencyString() + ":";
            // The prefix must begin a line, either at the start of the file or right after \n. In
            // the second case lineStart is that \n, and the indexOf below steps past it.
            int lineStart = source.startsWith(artifact) ? 0 : source.indexOf("\n" + artifact);
            if (lineStart < 0)
            {
                added.append(artifact).append(pair.version).append(newLine);
                continue;
            }
            int versionStart = source.indexOf(artifact, lineStart) + artifact.length();
            int versionEnd = versionStart;
            // The version runs to the next whitespace or the end of the file, e.g.
            // group:artifact:1.0 followed by a line break gives 1.0.
            while (versionEnd < source.length() && !Character.isWhitespace(source.charAt(versionEnd)))
            {
                versionEnd++;
            }
            if (!source.substring(versionStart, versionEnd).equals(pair.version))
            {
                changes.add(new CodeChange.Deletion(versionStart, versionEnd, HasChange.ChangePriority.UPDATE));
                changes.add(new CodeChange.Insertion(versionEnd, pair.version, HasChange.ChangePriority.UPDATE));
            }
        }
        if (added.length() > 0)
        {
            // A separator goes first unless the file is empty or already ends in \n or \r, so
            // added lines never join the last existing one.
            String separator = source.isEmpty() || source.endsWith("\n") || source.endsWith("\r") ? "" : newLine;
            changes.add(new CodeChange.Insertion(source.length(), separator + added, HasChange.ChangePriority.NEW));
        }
        return Collections.singletonList(new CodeChange(TITLE, _code, changes));
    }
}
