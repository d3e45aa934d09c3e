/*
 * Sets each wanted string resource (name to text) on an XML file's root node and returns that
 * file's one code change. The same strings are applied to an example file, from a second provider,
 * to build the directions. Both paths share getChanges and differ only in the provider used.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.onboard.dsl.DefaultModifiableXml;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Puts string resources into a resource XML file; the directions show the same on an example
 * file.
 */
public class XmlOnboarder extends EmptyOnboarder
{
    /**
     * Supplies the XML file to change; called each time changes are asked for.
     */
    public interface DefaultModifiableXmlProvider
    {
        /**
         * Each request calls get again, so changes are worked out on whatever the provider returns
         * at that time.
         */
        DefaultModifiableXml get() throws IOException;
    }

    private final Map<String, String> _strings;
    private final DefaultModifiableXmlProvider _provider;
    private final DefaultModifiableXmlProvider _exampleProvider;

    public XmlOnboarder(Map<String, String> strings,
                        DefaultModifiableXmlProvider provider,
                        DefaultModifiableXmlProvider exampleProvider)
    {
        _strings = strings;
        _provider = provider;
        _exampleProvider = exampleProvider;
    }

    @Override
    public List<CodeChange> getCodeChanges() throws OnboardException
    {
        return getChanges(_provider);
    }

    @Override
    public List<CodeChange> getCodeChangeDirections() throws OnboardException
    {
        return getChanges(_exampleProvider);
    }

    private List<CodeChange> getChanges(DefaultModifiableXmlProvider provider) throws OnboardException
    {
        try
        {
            DefaultModifiableXml xml = provider.get();
            for (Map.Entry<String, String> string : _strings.entrySet())
            {
                // Each entry becomes a wanted <string name="key">value</string>. The XML's
                // getCodeChange then decides whether that child is added or has its text replaced.
                xml.getRoot().setChild("string", "name", string.getKey(), string.getValue());
            }
            return Collections.singletonList(xml.getCodeChange());
        }
        catch (IOException e)
        {
            // IOException from either the provider or getCodeChange is wrapped here.
            throw new OnboardException("Crashlytics could not read the string resources.", e);
        }
    }
}
