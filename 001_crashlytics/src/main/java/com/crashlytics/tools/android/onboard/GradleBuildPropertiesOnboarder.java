/*
 * Turns a set of build properties into edits of the crashlytics block in build.gradle, working on
 * the parser's source text and block tree. A statement whose value differs gets a deletion and an
 * insertion at UPDATE priority. Missing statements are gathered into one NEW insertion, placed
 * either inside the existing block or in a new block at the end of the file. Every edit comes back
 * in a single CodeChange, even when there are none.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.utils.GradleParser;
import com.crashlytics.tools.utils.GradleTokenizer;
import com.crashlytics.tools.utils.GradleUtils;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Writes build properties into the crashlytics { } block of build.gradle, one "name value" line
 * each: a path quoted, a toggle bare. A line already there gets its value replaced.
 */
public class GradleBuildPropertiesOnboarder extends EmptyOnboarder
{
    private static final String BLOCK_NAME = "crashlytics";

    private final Code _gradleCode;
    private final GradleParser _parser;
    private final String _newLine;
    private final Set<BuildProperty> _properties;

    public GradleBuildPropertiesOnboarder(Code gradleCode, GradleParser parser, String newLine,
                                          Set<BuildProperty> properties)
    {
        _gradleCode = gradleCode;
        _parser = parser;
        _newLine = newLine;
        _properties = properties;
    }

    @Override
    public List<CodeChange> getCodeChanges() throws OnboardException
    {
        String source = _parser.getSource();
        List<CodeChange.BlockChange> changes = new ArrayList<CodeChange.BlockChange>();
        Optional<GradleParser.Block> block = _parser.getRoot().getChild(BLOCK_NAME);
        StringBuilder newLines = new StringBuilder();
        for (BuildProperty property : _properties)
        {
            // A PATH value is wrapped in single quotes, e.g. src/main/obj becomes 'src/main/obj',
            // so the comparison below is against the text exactly as it would be written.
            String value = property.type == BuildProperty.Type.PATH ? "'" + property.value + "'" : property.value;
            Optional<GradleParser.Statement> existing = block.isPresent()
                ? findStatement(block.get(), property.name) : Optional.<GradleParser.Statement>absent();
            if (existing.isPresent())
            {
                List<GradleTokenizer.Token> tokens = existing.get().tokens;
                // The value runs from the second token to the statement's end. A statement holding
                // only the name, such as a bare enableNdk, gives an empty range, so the deletion
                // removes nothing and the insertion adds a leading space: enableNdk true.
                int valueStart = tokens.size() > 1 ? tokens.get(1).start : existing.get().getEnd();
                if (!source.substring(valueStart, existing.get().getEnd()).equals(value))
                {
                    changes.add(new CodeChange.Deletion(valueStart, existing.get().getEnd(), HasChange.ChangePriority.UPDATE));
                    changes.add(new CodeChange.Insertion(existing.get().getEnd(), (tokens.size() > 1 ? "" : " ") + value,
                        HasChange.ChangePriority.UPDATE));
                }
            }
            else
            {
                // Each queued line starts with the separator and one tab, so the lines can follow
                // any existing line.
                newLines.append(_newLine).append(GradleUtils.getTabs(1)).append(property.name).append(" ").append(value);
            }
        }
        if (newLines.length() > 0)
        {
            if (block.isPresent())
            {
                int close = block.get().getEnd();
                int lineStart = source.lastIndexOf('\n', close - 1) + 1;
                boolean closeOnOwnLine = source.substring(lineStart, close).trim().isEmpty();
                // When the closing brace is alone on its line, the lines go just before the
                // separator that ends the previous line, leaving the brace in place. Otherwise
                // they go at close, followed by a separator. Math.max stops a closing line at the
                // start of the file from giving a negative offset.
                int offset = closeOnOwnLine ? lineStart - _newLine.length() : close;
                changes.add(new CodeChange.Insertion(Math.max(offset, 0),
                    newLines + (closeOnOwnLine ? "" : _newLine), HasChange.ChangePriority.NEW));
            }
            else
            {
                // A separator is added only when the file is non-empty and does not already end in
                // \n.
                String separator = source.isEmpty() || source.endsWith("\n") ? "" : _newLine;
                changes.add(new CodeChange.Insertion(source.length(),
                    separator + _newLine + BLOCK_NAME + " {" + newLines + _newLine + "}" + _newLine,
                    HasChange.ChangePriority.NEW));
            }
        }
        return Collections.singletonList(new CodeChange("build.gradle", _gradleCode, changes));
    }

    /**
     * Only the first statement whose first word matches is returned, so a repeated property has
     * only its first copy updated.
     */
    private static Optional<GradleParser.Statement> findStatement(GradleParser.Block block, String name)
    {
        for (GradleParser.Statement statement : block.getStatements())
        {
            if (statement.firstWord().equals(name))
            {
                return Optional.of(statement);
            }
        }
        return Optional.absent();
    }
}
