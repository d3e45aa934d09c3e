/*
 * Computes edits to a properties-style source read through Code, without writing it. For each
 * wanted key it finds the first "key=value" or "key: value" line and, if the value differs,
 * replaces only the value. Keys with no line are gathered into one insertion at the end of the
 * file. All edits come back as a single CodeChange under the title, and a read failure becomes an
 * OnboardException through readCode.
 */
package com.crashlytics.tools.android.onboard;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sets properties in a properties file: a key already there gets its value replaced, a missing
 * key is added at the end as "key=value".
 */
public class PropertiesOnboarder extends EmptyOnboarder
{
    private final Code _code;
    private final String _title;
    private final Map<String, String> _properties;

    public PropertiesOnboarder(Code code, String title, Map<String, String> properties)
    {
        _code = code;
        _title = title;
        _properties = properties;
    }

    @Override
    public List<CodeChange> getCodeChanges() throws OnboardException
    {
        String source = readCode(_code, _title);
        // New lines use the source's own separator so that appended lines match the file.
        String newLine = AndroidOnboarder.getLineSeparator(source);
        List<CodeChange.BlockChange> changes = new ArrayList<CodeChange.BlockChange>();
        StringBuilder added = new StringBuilder();
        for (Map.Entry<String, String> property : _properties.entrySet())
        {
            // The key is quoted so that dots in it are literal, and (?m) anchors each line. Group
            // 1 lazily captures the value without blanks around it or a trailing CR, e.g. "
            // apiKey = abc \r" gives "abc".
            Matcher line = Pattern.compile("(?m)^[ \\t]*" + Pattern.quote(property.getKey()) + "[ \\t]*[=:][ \\t]*(.*?)[ \\t]*\\r?$")
                .matcher(source);
            if (line.find())
            {
                // Equal values give no edit, so running this on a file that is already set up
                // yields an empty change list.
                if (!line.group(1).equals(property.getValue()))
                {
                    // A deletion and an insertion on the same span, both with UPDATE priority,
                    // together replace the old value in place.
                    changes.add(new CodeChange.Deletion(line.start(1), line.end(1), HasChange.ChangePriority.UPDATE));
                    changes.add(new CodeChange.Insertion(line.end(1), property.getValue(), HasChange.ChangePriority.UPDATE));
                }
            }
            else
            {
                added.append(property.getKey()).append("=").append(property.getValue()).append(newLine);
            }
        }
        if (added.length() > 0)
        {
            // A separator is added only when the file lacks a final line break, so "a=1" gains
            // "\nkey=v\n" instead of becoming "a=1key=v".
            String separator = source.isEmpty() || source.endsWith("\n") || source.endsWith("\r") ? "" : newLine;
            changes.add(new CodeChange.Insertion(source.length(), separator + added, HasChange.ChangePriority.NEW));
        }
        return Collections.singletonList(new CodeChange(_title, _code, changes));
    }

    /**
     * Package-visible helper that turns a failed read into an OnboardException naming the title.
     */
    static String readCode(Code code, String title) throws OnboardException
    {
        try
        {
            return code.getCode();
        }
        catch (IOException e)
        {
            throw new OnboardException("Crashlytics could not read " + title, e);
        }
    }
}
