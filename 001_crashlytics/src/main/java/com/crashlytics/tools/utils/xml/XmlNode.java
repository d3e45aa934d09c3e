/*
 * Builds an element tree from a StAX stream reader in one pass. A stack of open elements receives
 * each new element as a child of the innermost one, and text events are appended to the innermost
 * element. Only elements, attributes and text are kept; comments and processing instructions are
 * passed over.
 */
package com.crashlytics.tools.utils.xml;

import com.google.common.base.Optional;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * An XML element read from a stream: its name, attributes (by prefixed name, e.g. "android:name"),
 * text and child elements.
 */
public class XmlNode
{
    public final String name;
    public final Map<String, String> attributes;
    public final List<XmlNode> children = new ArrayList<XmlNode>();
    /**
     * Gathers every text and CDATA event directly inside the element, including text between child
     * elements: "<a>x<b/>y</a>" gives a the text "xy". White space between children is kept too.
     */
    private final StringBuilder _text = new StringBuilder();

    private XmlNode(String name, Map<String, String> attributes)
    {
        this.name = name;
        this.attributes = attributes;
    }

    /**
     * Reads the document element of the stream. External entities are not resolved.
     */
    public static XmlNode fromInput(InputStream input) throws XMLStreamException
    {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Set on the factory before the reader is created, since factory properties apply only to
        // readers made afterwards.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLStreamReader reader = factory.createXMLStreamReader(input);
        List<XmlNode> open = new ArrayList<XmlNode>();
        XmlNode root = null;
        while (reader.hasNext())
        {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT)
            {
                Map<String, String> attributes = new LinkedHashMap<String, String>();
                for (int i = 0; i < reader.getAttributeCount(); i++)
                {
                    String prefix = reader.getAttributePrefix(i);
                    String localName = reader.getAttributeLocalName(i);
                    // Keys keep the prefix as written and drop the namespace URI: android:name
                    // stays "android:name", and an unprefixed attribute is keyed by its local name
                    // alone.
                    attributes.put(prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName,
                        reader.getAttributeValue(i));
                }
                // Unlike the attribute keys, the element name is the local name without a prefix.
                XmlNode node = new XmlNode(reader.getLocalName(), attributes);
                // The stack is empty only before the first start element, so the document element
                // becomes the root.
                if (open.isEmpty())
                {
                    root = node;
                }
                else
                {
                    open.get(open.size() - 1).children.add(node);
                }
                open.add(node);
            }
            else if (event == XMLStreamConstants.END_ELEMENT)
            {
                open.remove(open.size() - 1);
            }
            else if ((event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) && !open.isEmpty())
            {
                open.get(open.size() - 1)._text.append(reader.getText());
            }
        }
        // Closing the reader does not close the given input stream; that is left to the caller.
        reader.close();
        if (root == null)
        {
            // Reached when the stream yields no start element at all.
            throw new XMLStreamException("The document has no element.");
        }
        return root;
    }

    public String getText()
    {
        return _text.toString();
    }

    /**
     * The first child with the given name whose attribute has the given value.
     */
    public Optional<XmlNode> findChild(String childName, String attribute, String value)
    {
        for (XmlNode child : children)
        {
            // A child without the attribute gives null from the map, which never equals value, so
            // it is passed over. Only direct children are searched.
            if (child.name.equals(childName) && value.equals(child.attributes.get(attribute)))
            {
                return Optional.of(child);
            }
        }
        return Optional.absent();
    }
}
