/*
 * Builds CodeChange edits that set up Crashlytics in an Android project: the INTERNET permission
 * and a com.crashlytics.ApiKey meta-data element in the manifest, plus example edits for an
 * activity and a build.gradle. The static createDefault methods load bundled example text from the
 * classpath and place insertions by plain string search. getBlockChanges works on the real
 * manifest from the inherited provider. A StAX pass measures indentation, SAX passes locate
 * element positions, and those line and column positions become character offsets, with the same
 * stream reset before each reread. Subclasses supply the two concrete changes that getCodeChanges
 * returns, manifest first.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.AbstractManifestProvider;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.utils.FileUtils;
import com.crashlytics.tools.utils.GradleParser;
import com.crashlytics.tools.utils.GradleTokenizer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.LocatorImpl;

/**
 * <p>
 * AndroidOnboarder is an AbstractManifestProvider that is responsible for making changes to Android
 * manifest files to configure a project so that Crashlytics can work.
 * </p>
 */
public abstract class AndroidOnboarder extends AbstractManifestProvider {
    /**
     * Panel title for the manifest example and for its empty fallback change.
     */
    protected static final String MANIFEST_NAME = "AndroidManifest.xml";
    /**
     * Panel title for the activity example change; it is a display title, not a class name.
     */
    protected static final String JAVA_MAIN_ACTIVITY_NAME = "Start Activity";

    // Example manifest + java changes
    private static final String EXAMPLE_SRC_PATH = "examples/";
    public static final String SRC_ACTIVITY = "MainActivity.java.txt";
    public static final String SRC_MANIFEST = "AndroidManifest.xml.txt";
    public static final String BUILD_GRADLE_ACTIVITY = "build.gradle.txt";

    /**
     * Classpath resource names, resolved by the class loader from the classpath root, e.g.
     * examples/MainActivity.java.txt.
     */
    public static final String FILE_EXAMPLE_SRC_ACTIVITY = EXAMPLE_SRC_PATH + SRC_ACTIVITY;
    public static final String FILE_EXAMPLE_SRC_MANIFEST = EXAMPLE_SRC_PATH + SRC_MANIFEST;
    public static final String FILE_EXAMPLE_BUILD_GRADLE_ACTIVITY = EXAMPLE_SRC_PATH + BUILD_GRADLE_ACTIVITY;

    /**
     * Key to write into the manifest; getBlockChanges compares it with the project's current key
     * to decide whether the existing value must be replaced.
     */
    private final String _selectedApiKey;

    public AndroidOnboarder(final String apiKey) {
        _selectedApiKey = apiKey;
    }

    protected String getSelectedApiKey() {
        return _selectedApiKey;
    }

    /**
     * Return the changes for the project. This returns the set of code changes that should be
     * performed in order to configure the project. Some changes can be performed automatically,
     * such as adding INTERNET permissions, while other changes may require human intervention.
     * 
     * @return the code changes required to configure Crashlytics.
     */
    public List<CodeChange> getCodeChanges() throws OnboardException {
        // Both abstract hooks run in this order, so a failure building the manifest change stops
        // before the start change is built; the result is the fixed-size list from Arrays.asList.
        CodeChange manifestChange = createManifestChange();
        CodeChange startCrashlytics = createStartCrashlyticsChange();

        return Arrays.asList(manifestChange, startCrashlytics);
    }

    /**
     * @return the change instructions for the user to configure Crashlytics.
     */
    public List<CodeChange> getCodeChangeDirections() throws OnboardException {
        // Unlike getCodeChanges, these directions come from the bundled example files rather than
        // the project; only the API key comes from this instance.
        return Arrays.asList(
                createDefaultManifestChanges(_selectedApiKey),
                createDefaultJavaChanges());
    }

    /**
     * Any failure loading the resource yields an empty change titled with MANIFEST_NAME instead of
     * an exception; a failure closing the stream is only logged, and the loaded text is still
     * used.
     */
    public static CodeChange createDefaultManifestChanges(final String apiKey) {
        String code = null;
        InputStream strm = null;
        try {
            strm = AndroidOnboarder.class.getClassLoader().getResourceAsStream(FILE_EXAMPLE_SRC_MANIFEST);
            code = FileUtils.streamToString(strm);
        } catch (Exception e) {
            DeveloperTools.logE("Could not load example manifest: " + FILE_EXAMPLE_SRC_MANIFEST, e);
            return CodeChange.createEmptyChange(MANIFEST_NAME, "");
        } finally {
            try {
                if (strm != null) {
                    strm.close();
                }
            } catch (IOException e) {
                DeveloperTools.logW("Crashlytics could not close example manifest: " + FILE_EXAMPLE_SRC_MANIFEST, e);
            }
        }

        return createDefaultManifestChanges(apiKey, MANIFEST_NAME, code);
    }

    /**
     * Each insertion point is the match index plus the search string's length plus one, skipping
     * the one character assumed to follow the match, such as a line break. With </activity> found
     * at 500, the meta-data goes at 500 + 11 + 1 = 512. If a search string is absent, indexOf
     * gives -1 and the offset becomes the string's own length. The targetSdk search matches only
     * the literal version 15 written exactly this way.
     */
    public static CodeChange createDefaultManifestChanges(final String apiKey, final String panelName,
            final String manifestContents) {
        List<CodeChange.BlockChange> changes = new LinkedList<CodeChange.BlockChange>();

        // Insert after the targetSdkVersion statement.
        final String targetSdk = "android:targetSdkVersion=\"15\" />";
        final int targetSdkOffsetIndex = manifestContents.indexOf(targetSdk) + targetSdk.length() + 1;

        // The order in this list does not matter, because the CodeChange constructor sorts block
        // changes by start offset.
        changes.add(new CodeChange.Insertion(targetSdkOffsetIndex,
                "  <uses-permission android:name=\"android.permission.INTERNET\"/>\n"));

        // Must be after activity statement
        final String actSearchStr = "</activity>";
        final int actSearchOffsetIndex = manifestContents.indexOf(actSearchStr) + actSearchStr.length()
                + 1;

        changes.add(new CodeChange.Insertion(actSearchOffsetIndex, "  "
                + String.format("<meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\"%s\"/>",
                        apiKey) + "\n\n"));

        return new CodeChange(panelName, new StubCode(manifestContents), changes);
    }

    /**
     * Only an IOException falls back to an empty change titled Start Activity; other failures
     * propagate to the caller.
     */
    public static CodeChange createDefaultJavaChanges() {
        String code = null;
        InputStream str;
        try {
            str = AndroidOnboarder.class.getClassLoader().getResourceAsStream(FILE_EXAMPLE_SRC_ACTIVITY);
            code = FileUtils.streamToString(str);
            str.close();
        } catch (IOException e) {
            DeveloperTools.logE("Could not load example source: " + FILE_EXAMPLE_SRC_ACTIVITY, e);
            return CodeChange.createEmptyChange(JAVA_MAIN_ACTIVITY_NAME, "");
        }

        return createDefaultJavaChanges(JAVA_MAIN_ACTIVITY_NAME, code);
    }

    /**
     * Uses the same offset rule as the manifest example. The import goes after the first import
     * android.app.Activity; statement, and the start call after
     * super.onCreate(savedInstanceState);, each one character past the match.
     */
    public static CodeChange createDefaultJavaChanges(final String panelName, final String javaContents) {
        List<CodeChange.BlockChange> changes = new LinkedList<CodeChange.BlockChange>();

        final String importStmt = "import android.app.Activity;";
        final int importOffset = javaContents.indexOf(importStmt) + importStmt.length() + 1;

        changes.add(new CodeChange.Insertion(importOffset, "import com.crashlytics.android.Crashlytics;\n"));

        final String superContent = "super.onCreate(savedInstanceState);";
        final int superOffset = javaContents.indexOf(superContent) + superContent.length() + 1;

        changes.add(new CodeChange.Insertion(superOffset, "    Crashlytics.start(this);\n\n"));

        return new CodeChange(panelName, new StubCode(javaContents), changes);
    }

    public static CodeChange createDefaultBuildGradleChanges() {
        String panelName = "build.gradle";

        String code = null;
        InputStream str;
        try {
            str = AndroidOnboarder.class.getClassLoader().getResourceAsStream(FILE_EXAMPLE_BUILD_GRADLE_ACTIVITY);
            code = FileUtils.streamToString(str);
            str.close();
        } catch (IOException e) {
            DeveloperTools.logE("Could not load example source: " + FILE_EXAMPLE_BUILD_GRADLE_ACTIVITY, e);
            return CodeChange.createEmptyChange(panelName, "");
        }

        return createDefaultBuildGradleChanges(panelName, code);
    }

    /**
     * Gradle edits come from AndroidGradleOnboarder, which gets a parser over the same text and a
     * StubCode wrapping that text as the change target.
     */
    public static CodeChange createDefaultBuildGradleChanges(final String panelName, final String gradleContents) {
        Code exampleCode = new StubCode(gradleContents);
        AndroidGradleOnboarder codeGen = new AndroidGradleOnboarder(
                new GradleParser(new GradleTokenizer(gradleContents)), exampleCode);
        return codeGen.getGradleCodeChanges();
    }

    /**
     * Called first by getCodeChanges; its result becomes the first list element, and the
     * start-change hook below supplies the second.
     */
    protected abstract CodeChange createManifestChange() throws OnboardException;

    protected abstract CodeChange createStartCrashlyticsChange() throws OnboardException;

    /**
     * Gets the start activity for a manifest.
     * 
     * @return the main activity, or the application class if there is no main activity.
     */
    protected static String getStartClassName(final ManifestData md) {
        String startClass = md.getMainActivity();
        if (startClass == null) {
            startClass = md.getApplicationClass();
        }
        return startClass;
    }

    public String getLineSeparator(File toDetect) throws IOException {
        return getLineSeparator(FileUtils.fileToString(toDetect));
    }

    /**
     * Decides from the first \n and the first \r only. For "a\r\nb", r=1 and n=2, so the result is
     * \r\n. For "a\rb\nc", r=1 and n=3, so the result is \n. Text with no break falls back to the
     * platform separator.
     */
    protected static String getLineSeparator(final String source) {
        final int n = source.indexOf('\n');
        final int r = source.indexOf('\r');

        if (n < 0) {
            if (r < 0) {
                return System.getProperty("line.separator");
            } else {
                return "\r";
            }
        } else if (r < 0) {
            return "\n";
        } else {
            if (n == r + 1) {
                return "\r\n";
            } else {
                return "\n";
            }
        }
    }

    /**
     * 
     * @see #getBlockChanges(boolean)
     */
    public List<CodeChange.BlockChange> getBlockChanges() throws OnboardException {
        // Uses assumeOnboarding true, so an existing INTERNET permission and a matching key are
        // left alone.
        return getBlockChanges(true);
    }

    /**
     * Gets the BlockChange objects for the manifest of the AndroidProject.
     * 
     * @param assumeOnboarding when false, the API key is always updated and the INTERNET
     *            permission is always added.
     * @return list of changes required to configure the project
     * @throws OnboardException if a failure occurs that prevents auto-onboard
     */
    public List<CodeChange.BlockChange> getBlockChanges(final boolean assumeOnboarding)
            throws OnboardException {
        boolean hasInternetPermission = false;
        boolean hasSelectedApiKey = false;
        String currentApiKey = null;
        String apiKey = null;
        List<CodeChange.BlockChange> changes = new LinkedList<CodeChange.BlockChange>();
        InputStream strm = null;

        try {
            AndroidProject androidProject = getAndroidProject();
            final ManifestData md = androidProject.getManifestData();

            // With assumeOnboarding false both flags stay false, which forces the permission
            // insertion and the key replacement or insertion.
            hasInternetPermission = assumeOnboarding && md.usesPermission("android.permission.INTERNET");

            currentApiKey = androidProject.getApiKey();
            // currentApiKey, from the project, decides whether an update is needed; apiKey, from
            // the parsed manifest data, is the text searched for when replacing.
            apiKey = md.getApiKey();
            hasSelectedApiKey = assumeOnboarding && (currentApiKey != null) && currentApiKey.equals(_selectedApiKey);

            // Nothing to do, so an immutable empty list is returned before any stream is opened.
            if (hasInternetPermission && hasSelectedApiKey) {
                return Collections.emptyList();
            }

            final XMLInputFactory fac = XMLInputFactory.newInstance();
            fac.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // This first stream feeds only the StAX indent scan; the second stream below serves
            // every SAX parse and offset conversion.
            final XMLStreamReader sr = fac.createXMLStreamReader(getManifestStream());
            final String source = getManifestString();
            strm = getManifestStream();

            strm.toString();

            final String sep = getLineSeparator(source);

            logLineSep(sep);

            // Indent is the whitespace just before <application>, e.g. four spaces when that tag
            // sits on its own line after four spaces.
            final String indent = getIndent(sr, sep, "application");
            // The start locator is the position of the last element start seen before
            // <application>; the end locator is the position of the last element end inside it
            // before </application>.
            final ElementOffsetFinder offsets = getElementOffset(strm, "application");

            changes = new LinkedList<CodeChange.BlockChange>();
            if (!hasInternetPermission) {
                Locator offLoc = offsets.getStartOffsetLocator();
                // The SAX parse consumed the stream, so reset rewinds it for characterOffset.
                // Locator lines and columns start at 1 while characterOffset takes zero-based
                // values, hence the minus one.
                strm.reset();
                int idx = FileUtils.characterOffset(strm, offLoc.getLineNumber() - 1,
                        offLoc.getColumnNumber() - 1);

                // Two separators leave a blank line before the permission element.
                changes.add(new CodeChange.Insertion(idx, sep + sep + indent
                        + "<uses-permission android:name=\"android.permission.INTERNET\"/>"));
            }

            if (!hasSelectedApiKey) {

                // A key already in the manifest is replaced in place rather than adding a second
                // meta-data element.
                if (apiKey != null) {
                    Map<String, String> attributes = new HashMap<String, String>();
                    attributes.put("android:name", "com.crashlytics.ApiKey");
                    strm.reset();

                    // The finder accepts the first meta-data element whose android:name is
                    // com.crashlytics.ApiKey or absent. Its start locator is then the last
                    // differently named element start before it, so the search below begins there.
                    final ElementOffsetFinder offsetKey = getElementOffset(strm,
                            "meta-data", attributes);

                    Locator offLoc = offsetKey.getStartOffsetLocator();
                    strm.reset();
                    int idx = FileUtils.characterOffset(strm, offLoc.getLineNumber() - 1,
                            offLoc.getColumnNumber() - 1);

                    // A -1 offset aborts; the RuntimeException is caught by the generic handler
                    // below and rethrown as OnboardException.
                    if (idx == -1) throw new RuntimeException("Unexpected: API Key was present in XML, failed");

                    // Finds the first occurrence of the old key text at or after that point. E.g.
                    // key abc at 420 gives a deletion of 420..423 and the new key inserted at 423.
                    int start = source.indexOf(apiKey, idx);
                    int end = apiKey.length() + start;

                    changes.add(new CodeChange.Deletion(
                            start, end));
                    changes.add(new CodeChange.Insertion(end, _selectedApiKey));
                } else {
                    strm.reset();
                    // With no key yet, the new element, one level deeper than <application>, goes
                    // at the end locator, after the application's last child element.
                    String apiString = sep + createMetadataElement(indent);
                    Locator offLoc = offsets.getEndOffsetLocator();

                    int idx = FileUtils.characterOffset(strm, offLoc.getLineNumber() - 1,
                            offLoc.getColumnNumber() - 1);
                    changes.add(new CodeChange.Insertion(idx, apiString));
                }
            }

            DeveloperTools.logD("Proposed Changes:\n" + changes);
        } catch (ManifestData.ManifestIOException e) {
            throw new OnboardException(e.getMessage(), e);
        } catch (IOException e) {
            throw new OnboardException("Crashlytics could not read the manifest. ", e);
        } catch (SAXException e) {
            throw new OnboardException("Crashlytics could not parse the manifest.", e);
        } catch (ParserConfigurationException e) {
            throw new OnboardException("Crashlytics could not configure the parser.", e);
        } catch (XMLStreamException e) {
            throw new OnboardException("Crashlytics could not parse the manifest xml.", e);
        } catch (Exception e) {
            throw new OnboardException("Crashlytics could not get changes for manifest.", e);
        } finally {
            // An OnboardException from a failed close replaces any exception or result from the
            // try block.
            if (strm != null) {
                try {
                    strm.close();
                } catch (IOException e) {
                    throw new OnboardException("Crashlytics could not close open manifest stream. ", e);
                }
            }
        }

        return changes;
    }

    /**
     * Debug logging only; it does not affect the computed changes.
     */
    private void logLineSep(final String sep) {
        if (sep.equals("\r")) DeveloperTools.logD("Crashlytics identified line separator: r (Mac 9 and below)");
        else if (sep.equals("\r\n")) DeveloperTools.logD("Crashlytics identified line separator: rn (Windows)");
        else if (sep.equals("\n\r")) DeveloperTools.logD("Crashlytics identified line separator: nr (Unexpected)");
        else if (sep.equals("\n")) DeveloperTools.logD("Crashlytics identified line separator: n (Unix)");
        else {
            DeveloperTools.logD("Crashlytics identified line separator: [" + sep + "] (Unknown)");
        }

    }

    /**
     * Advances sr until the named element starts, keeping only the whitespace event directly
     * before it. Any other event clears it. If the element is never reached, the last event is not
     * whitespace and the result is a single space. Only the text after the last line break is kept:
     * "\n    " gives four spaces.
     */
    protected static String getIndent(final XMLStreamReader sr, final String sep, final String xmlNode)
            throws XMLStreamException {
        String indent = null;
        while (sr.hasNext()) {
            sr.next();
            if (sr.isStartElement() && sr.getLocalName().equals(xmlNode)) {
                break;
            }
            if (sr.isWhiteSpace()) {
                indent = sr.getText();
            } else {
                indent = null;
            }
        }
        if (indent == null) {
            indent = " ";
        } else {
            // The reader hands line breaks back as "\n", whatever the file's separator.
            int lst = indent.lastIndexOf('\n');

            if (lst < 0) {
                // indent is whole valid
            } else {
                indent = indent.substring(lst + 1);
            }
        }
        return indent;
    }

    /**
     * The indent is doubled, so with <application> at four spaces the meta-data is indented eight.
     */
    private String createMetadataElement(final String indent) {
        String apiString = indent + indent
                + String.format("<meta-data android:name=\"com.crashlytics.ApiKey\" android:value=\"%s\"/>",
                        _selectedApiKey);
        return apiString;
    }

    /**
     * Each call builds a fresh SAX parser with external entities disabled and reads strm to its
     * end, so callers must reset the stream before reusing it.
     */
    protected static ElementOffsetFinder getElementOffset(final InputStream strm, final String tag)
            throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser sax = factory.newSAXParser();

        final ElementOffsetFinder off = new ElementOffsetFinder(tag);
        sax.parse(strm, off);
        return off;
    }

    /**
     * Same as the static variant, but passes an attribute template that narrows which element
     * counts as the match.
     */
    private ElementOffsetFinder getElementOffset(final InputStream strm, final String tag,
            Map<String, String> matching) throws SAXException, IOException, ParserConfigurationException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser sax = factory.newSAXParser();

        final ElementOffsetFinder off = new ElementOffsetFinder(tag, matching);
        sax.parse(strm, off);
        return off;
    }

    /**
     * SAX handler that records copied locator positions around the first element whose qualified
     * name matches. It stops recording at that match's start and then at its closing tag.
     */
    protected static class ElementOffsetFinder extends DefaultHandler {
        private Locator _startOffset = null;
        private boolean _foundStart = false;

        private Locator _endOffset = null;
        private boolean _foundEnd = false;

        private Locator _locator;

        private final String _elementQName;

        /**
         * An entry rejects a same-named element only when that attribute is present and its value
         * differs, or when the template value is null; missing attributes do not reject.
         */
        private Map<String, String> _attributeMatchTemplate;

        public ElementOffsetFinder(final String tag, final Map<String, String> matchingAttributes) {
            _elementQName = tag;
            _attributeMatchTemplate = matchingAttributes;
        }

        public ElementOffsetFinder(final String tag) {
            _elementQName = tag;
            _attributeMatchTemplate = Collections.emptyMap();
        }

        public Locator getEndOffsetLocator() {
            return _endOffset;
        }

        public Locator getStartOffsetLocator() {
            return _startOffset;
        }

        @Override
        public void setDocumentLocator(final org.xml.sax.Locator locator) {
            super.setDocumentLocator(locator);
            _locator = locator;
        }

        @Override
        public void startElement(final String uri, final String localName, final String qName,
                final Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            if (!_foundStart) {
                // Names are compared as written, including any prefix, since the qualified name is
                // used.
                if (qName.equals(_elementQName)) {
                    _foundStart = true;
                    for (final Map.Entry<String, String> f : _attributeMatchTemplate.entrySet()) {

                        final int i = attributes.getIndex(f.getKey());
                        if (i > -1) {
                            String s = f.getValue();
                            if (s == null || !s.equals(attributes.getValue(i))) {
                                _foundStart = false;
                            }
                        }
                    }

                } else {
                    // LocatorImpl copies the parser's locator, whose values keep moving as parsing
                    // continues.
                    this._startOffset = new LocatorImpl(_locator);
                }
            }
        }

        @Override
        public void endElement(final String uri, final String localName, final String qName)
                throws SAXException {
            super.endElement(uri, localName, qName);
            // Ends are recorded only between the match's start and its closing tag; a nested
            // element of the same name closes this window early.
            if (_foundStart && !_foundEnd) {
                if (qName.equals(_elementQName)) {
                    _foundEnd = true;
                } else {
                    this._endOffset = new LocatorImpl(_locator);
                }
            }

        }

    }
}
