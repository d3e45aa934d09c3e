package com.crashlytics.tools.android.onboard.dsl;

import com.crashlytics.tools.utils.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;

/**
 * An XML element as read, with the child elements that onboarding wants it to hold. Each wanted
 * child is named by one attribute, e.g. &lt;string name="key"&gt;text&lt;/string&gt;.
 */
public class DefaultModifiableNode
{
    /**
     * A child element with its identifying attribute and text.
     */
    public static class Child
    {
        public final String name;
        public final String attribute;
        public final String attributeValue;
        public final String text;

        Child(String name, String attribute, String attributeValue, String text)
        {
            this.name = name;
            this.attribute = attribute;
            this.attributeValue = attributeValue;
            this.text = text;
        }
    }

    private final XmlNode _node;
    private final String _newLine;
    private final List<Child> _children = new ArrayList<Child>();

    private DefaultModifiableNode(XmlNode node, String newLine)
    {
        _node = node;
        _newLine = newLine;
    }

    public static DefaultModifiableNode fromDescriptor(XmlNode node, String newLine)
    {
        return new DefaultModifiableNode(node, newLine);
    }

    public XmlNode getNode()
    {
        return _node;
    }

    public String getNewLine()
    {
        return _newLine;
    }

    /**
     * Wants a child element, identified by the attribute's value, to hold the text.
     */
    public void setChild(String name, String attribute, String attributeValue, String text)
    {
        _children.add(new Child(name, attribute, attributeValue, text));
    }

    public List<Child> getChildren()
    {
        return _children;
    }
}
