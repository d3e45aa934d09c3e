/*
 * Computes, without writing, the edits that make an XML source's document element hold the
 * children its DefaultModifiableNode wants. Whether a child exists, and its current text, come
 * from the parsed XmlNode, while edit offsets come from regex searches over the raw source, so
 * both must describe the same text. A child with other text has its text replaced in place.
 * Missing children are formatted one per line at one indent and inserted together before the
 * element's closing tag, using the node's line separator.
 */
package com.crashlytics.tools.android.onboard.dsl;

import com.crashlytics.tools.android.onboard.Code;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.HasChange;
import com.crashlytics.tools.utils.xml.XmlNode;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An XML file (such as strings.xml) whose document element gets the children its modifiable node
 * wants: a child there with other text gets its text replaced, a missing child is added as the
 * element's last child.
 */
public class DefaultModifiableXml
{
    private static final String INDENT = "    ";

    private final String _title;
    private final Code _code;
    private final DefaultModifiableNode _root;

    public DefaultModifiableXml(String title, Code code, DefaultModifiableNode root)
    {
        _title = title;
        _code = code;
        _root = root;
    }

    public DefaultModifiableNode getRoot()
    {
        return _root;
    }

    public CodeChange getCodeChange() throws IOException
    {
        // The source is read on every call, and a read failure propagates as IOException.
        String source = _code.getCode();
        String newLine = _root.getNewLine();
        XmlNode node = _root.getNode();
        List<CodeChange.BlockChange> changes = new ArrayList<CodeChange.BlockChange>();
        StringBuilder added = new StringBuilder();
        for (DefaultModifiableNode.Child child : _root.getChildren())
        {
            Optional<XmlNode> existing = node.findChild(child.name, child.attribute, child.attributeValue);
            if (!existing.isPresent())
            {
                // E.g. name "string", attribute "name", value "app_key", text "abc" gives "
                // <string name=\"app_key\">abc</string>" followed by newLine.
                added.append(INDENT).append("<").append(child.name).append(" ").append(child.attribute).append("=\"")
                    .append(child.attributeValue).append("\">").append(child.text).append("</").append(child.name)
                    .append(">").append(newLine);
            }
            else if (!existing.get().getText().equals(child.text))
            {
                // Matches the first element with this tag whose opening tag has attribute="value"
                // in double quotes. \b keeps "<string" from matching "<string-array", DOTALL lets
                // the text span lines, and group 1 is the text up to the first closing tag.
                Matcher element = Pattern.compile("<" + child.name + "\\b[^>]*" + Pattern.quote(child.attribute)
                    + "\\s*=\\s*\"" + Pattern.quote(child.attributeValue) + "\"[^>]*>(.*?)</" + child.name + ">",
                    Pattern.DOTALL).matcher(source);
                // When the regex finds no such element in the raw text, no edit is made for this
                // child.
                if (element.find())
                {
                    changes.add(new CodeChange.Deletion(element.start(1), element.end(1), HasChange.ChangePriority.UPDATE));
                    changes.add(new CodeChange.Insertion(element.end(1), child.text, HasChange.ChangePriority.UPDATE));
                }
            }
        }
        if (added.length() > 0)
        {
            // The last closing tag with the root's name, e.g. "</resources", marks where new
            // children go.
            int close = source.lastIndexOf("</" + node.name);
            if (close < 0)
            {
                throw new IOException("Crashlytics could not find the end of " + node.name + " in " + _title);
            }
            // lastIndexOf returns -1 when there is no earlier newline, so adding 1 gives offset 0,
            // the start of the file.
            int lineStart = source.lastIndexOf('\n', close - 1) + 1;
            // For "    </resources>", only blanks come before the tag, so the new lines are
            // inserted at the line start and keep the closing tag's indentation. For
            // "<resources></resources>", they go just before "</", after a line break.
            boolean closeOnOwnLine = source.substring(lineStart, close).trim().isEmpty();
            changes.add(closeOnOwnLine
                ? new CodeChange.Insertion(lineStart, added.toString(), HasChange.ChangePriority.NEW)
                : new CodeChange.Insertion(close, newLine + added, HasChange.ChangePriority.NEW));
        }
        return new CodeChange(_title, _code, changes);
    }
}
