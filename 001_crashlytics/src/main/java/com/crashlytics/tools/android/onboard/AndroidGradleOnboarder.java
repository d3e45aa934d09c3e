/*
 * Builds, without writing anything, the edits that wire kits into a build.gradle: each step reads
 * the parsed original text and records insertions and deletions at offsets into it.
 * getGradleCodeChanges runs four steps in a fixed order (buildscript, apply plugin, root
 * repositories, then dependencies), each adding to one shared list that becomes a single
 * CodeChange. Missing blocks are created, an existing block gets a new last entry indented to
 * match, and a kit dependency already declared only has its version text swapped.
 * getCodeChangeDirections reruns the same steps on a bundled example file.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.GradleParser;
import com.crashlytics.tools.utils.GradleTokenizer;
import com.crashlytics.tools.utils.GradleUtils;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Adds a kit to build.gradle: the Gradle plugin (buildscript repository, classpath and "apply
 * plugin"), the kits' repositories and their compile dependencies. What the file already declares
 * is left as is; a dependency at another version than the kit's is updated.
 */
public class AndroidGradleOnboarder extends EmptyOnboarder
{
    private static final String TITLE = "build.gradle";

    private final PluginDescriptor _plugin;
    private final Collection<Repository> _repositories;
    /**
     * Each pair is a kit to install and the version the project already has; an absent version
     * means the kit is treated as not installed.
     */
    private final List<Pair<Kit, Optional<String>>> _kitsWithCurrentVersions;
    /**
     * Parse of the file being edited; every offset recorded below indexes into its source text.
     */
    private final GradleParser _parser;
    private final Code _gradleCode;

    /**
     * Onboards the legacy Crashlytics SDK.
     */
    public AndroidGradleOnboarder(GradleParser parser, Code gradleCode)
    {
        // The legacy kit is paired with no current version, so it is added unless build.gradle
        // already names its artifact.
        this(OnboardingConstants.FABRIC_PLUGIN,
            Collections.singletonList(OnboardingConstants.LEGACY_CRASHLYTICS_KIT.getRepository()),
            Collections.singletonList(Pair.pairOf(OnboardingConstants.LEGACY_CRASHLYTICS_KIT, Optional.<String>absent())),
            parser, gradleCode);
    }

    /**
     * @param kitsWithCurrentVersions each kit at the version to install, with the version the
     *            project has now, if any.
     */
    public AndroidGradleOnboarder(PluginDescriptor plugin,
                                  Collection<Repository> repositories,
                                  List<Pair<Kit, Optional<String>>> kitsWithCurrentVersions,
                                  GradleParser parser,
                                  Code gradleCode)
    {
        // The collections are kept as given, not copied.
        _plugin = plugin;
        _repositories = repositories;
        _kitsWithCurrentVersions = kitsWithCurrentVersions;
        _parser = parser;
        _gradleCode = gradleCode;
    }

    @Override
    public List<CodeChange> getCodeChanges() throws OnboardException
    {
        return Collections.singletonList(getGradleCodeChanges());
    }

    /**
     * The same changes shown on the example build.gradle shipped with the plugin.
     */
    @Override
    public List<CodeChange> getCodeChangeDirections() throws OnboardException
    {
        try
        {
            String example = OnboardingExample.BUILD_GRADLE.get();
            // A second onboarder over the example text reuses the same plugin, repositories and
            // kits, so the directions show the same edits as the real file would get.
            return Collections.singletonList(new AndroidGradleOnboarder(_plugin, _repositories, _kitsWithCurrentVersions,
                new GradleParser(new GradleTokenizer(example)), new StubCode(example)).getGradleCodeChanges());
        }
        catch (IOException e)
        {
            throw new OnboardException("Crashlytics could not load the example build.gradle.", e);
        }
    }

    public CodeChange getGradleCodeChanges()
    {
        // Offsets in all four steps refer to this unedited text, and no step sees another's edits:
        // apply-plugin placement reads the original buildscript block even when the first step is
        // creating one.
        String source = _parser.getSource();
        String newLine = getLineSeparator(source);
        List<CodeChange.BlockChange> changes = new ArrayList<CodeChange.BlockChange>();
        GradleParser.Block root = _parser.getRoot();

        addBuildscriptChanges(changes, root, source, newLine);
        addApplyPluginChange(changes, root, source, newLine);
        addRepositoryChanges(changes, root, source, newLine);
        addDependencyChanges(changes, root, source, newLine);

        DeveloperTools.logD("Proposed Gradle changes: " + changes);
        return new CodeChange(TITLE, _gradleCode, changes);
    }

    /**
     * Being protected, it can be overridden to change the separator used in every inserted line;
     * the default comes from AndroidOnboarder.
     */
    protected String getLineSeparator(String source)
    {
        return AndroidOnboarder.getLineSeparator(source);
    }

    private void addBuildscriptChanges(List<CodeChange.BlockChange> changes, GradleParser.Block root, String source,
                                       String newLine)
    {
        String repository = _plugin.repository.getGradleDeclaration("", newLine);
        String classpath = "classpath '" + _plugin.getClasspathDependency() + "'";
        Optional<GradleParser.Block> buildscript = root.getChild("buildscript");
        // With no buildscript block, a complete one holding both the repository and the classpath
        // goes at the start of the file and nothing else is checked.
        if (!buildscript.isPresent())
        {
            changes.add(new CodeChange.Insertion(0,
                "buildscript {" + newLine
                    + indent("repositories {" + newLine + indent(repository, newLine) + newLine + "}", newLine) + newLine
                    + indent("dependencies {" + newLine + indent(classpath, newLine) + newLine + "}", newLine) + newLine
                    + "}" + newLine,
                HasChange.ChangePriority.NEW));
            return;
        }
        ensureDeclared(changes, buildscript.get(), "repositories", _plugin.repository.getGradleMarker(), repository,
            source, newLine);
        // The marker is "group:artifact:" with no version, so a classpath line at any version
        // counts as present and is left unchanged; with group g and artifact a, both 'g:a:1.0' and
        // 'g:a:+' contain it.
        ensureDeclared(changes, buildscript.get(), "dependencies", _plugin.groupId + ":" + _plugin.artifactId + ":",
            classpath, source, newLine);
    }

    private void addApplyPluginChange(List<CodeChange.BlockChange> changes, GradleParser.Block root, String source,
                                      String newLine)
    {
        // Offset just past the last top-level apply statement, or -1 when there is none.
        int lastApply = -1;
        for (GradleParser.Statement statement : root.getStatements())
        {
            if (statement.firstWord().equals("apply"))
            {
                Optional<GradleTokenizer.Token> plugin = statement.firstString();
                if (plugin.isPresent() && plugin.get().text.equals(_plugin.pluginId))
                {
                    // The plugin is already applied, so no change is made.
                    return;
                }
                lastApply = statement.getEnd();
            }
        }
        String apply = "apply plugin: '" + _plugin.pluginId + "'";
        if (lastApply >= 0)
        {
            // Placed on a new line right after the last apply, keeping the apply lines together.
            changes.add(new CodeChange.Insertion(lastApply, newLine + apply, HasChange.ChangePriority.NEW));
        }
        else
        {
            Optional<GradleParser.Block> buildscript = root.getChild("buildscript");
            // Without other apply lines it goes just after the buildscript block's closing brace
            // (getEnd is the brace's index, hence +1), or at offset 0 when the file has no
            // buildscript block; only a non-zero offset needs a leading line break.
            int offset = buildscript.isPresent() ? buildscript.get().getEnd() + 1 : 0;
            changes.add(new CodeChange.Insertion(offset, (offset > 0 ? newLine : "") + apply + newLine,
                HasChange.ChangePriority.NEW));
        }
    }

    private void addRepositoryChanges(List<CodeChange.BlockChange> changes, GradleParser.Block root, String source,
                                      String newLine)
    {
        for (Repository repository : _repositories)
        {
            // Each repository is checked separately against the root repositories block by its own
            // marker, so only the ones not yet named are added.
            ensureDeclared(changes, root, "repositories", repository.getGradleMarker(),
                repository.getGradleDeclaration("", newLine), source, newLine);
        }
    }

    private void addDependencyChanges(List<CodeChange.BlockChange> changes, GradleParser.Block root, String source,
                                      String newLine)
    {
        // Looked up once in the original parse and used for every kit.
        Optional<GradleParser.Block> dependencies = root.getChild("dependencies");
        List<String> missing = new ArrayList<String>();
        for (Pair<Kit, Optional<String>> kitWithVersion : _kitsWithCurrentVersions)
        {
            Kit kit = kitWithVersion.fst;
            String artifact = kit.getUnversionedBareGradleDependencyString() + ":";
            Optional<GradleTokenizer.Token> declared = dependencies.isPresent()
                ? _parser.findString(dependencies.get(), artifact) : Optional.<GradleTokenizer.Token>absent();
            // A declared dependency only gets its version rewritten; no second line is added.
            if (declared.isPresent())
            {
                addVersionUpdate(changes, declared.get(), artifact, kit);
            }
            else if (!kitWithVersion.snd.isPresent() || !kitWithVersion.snd.equals(kit.getVersion()))
            {
                // Not declared in build.gradle, and not already there at this version some other way.
                missing.add(kit.getGradleDependencyString(newLine));
            }
        }
        // Missing dependencies are added after the loop, each as its own insertion into the
        // original dependencies block, or through addToBlock's new-block path when the file has
        // none.
        for (String dependency : missing)
        {
            addToBlock(changes, root, dependencies, "dependencies", dependency, source, newLine);
        }
    }

    /**
     * Rewrites the version in a declared "group:artifact:version[@aar]" to the kit's version.
     */
    private static void addVersionUpdate(List<CodeChange.BlockChange> changes, GradleTokenizer.Token declared,
                                         String artifact, Kit kit)
    {
        // A kit without a version leaves the declaration alone.
        if (!kit.getVersion().isPresent())
        {
            return;
        }
        // Version text runs from just after the artifact to an '@' or the end of the string: for
        // "com.x:kit:1.2.0@aar" and artifact "com.x:kit:" it spans indices 10 to 15, that is
        // "1.2.0".
        int versionStart = declared.text.indexOf(artifact) + artifact.length();
        int versionEnd = declared.text.indexOf('@', versionStart);
        versionEnd = versionEnd < 0 ? declared.text.length() : versionEnd;
        if (declared.text.substring(versionStart, versionEnd).equals(kit.getVersion().get()))
        {
            return;
        }
        // The token starts at its opening quote.
        int offset = declared.start + 1;
        // With the token starting at 40, offset is 41, so 51 to 56 is deleted and the new version
        // is inserted at 56, which keeps the "@aar" suffix.
        changes.add(new CodeChange.Deletion(offset + versionStart, offset + versionEnd, HasChange.ChangePriority.UPDATE));
        changes.add(new CodeChange.Insertion(offset + versionEnd, kit.getVersion().get(), HasChange.ChangePriority.UPDATE));
    }

    /**
     * Adds the declaration to the named child block of parent unless that block already holds the
     * marker text; creates the block when the parent has none.
     */
    private void ensureDeclared(List<CodeChange.BlockChange> changes, GradleParser.Block parent, String blockName,
                                String marker, String declaration, String source, String newLine)
    {
        Optional<GradleParser.Block> block = parent.getChild(blockName);
        // A plain substring test on the whole block text: the marker anywhere inside the block
        // counts as declared.
        if (block.isPresent() && _parser.getText(block.get()).contains(marker))
        {
            return;
        }
        addToBlock(changes, parent, block, blockName, declaration, source, newLine);
    }

    private static void addToBlock(List<CodeChange.BlockChange> changes, GradleParser.Block parent,
                                   Optional<GradleParser.Block> block, String blockName, String declaration,
                                   String source, String newLine)
    {
        if (block.isPresent())
        {
            changes.add(insertBeforeClose(block.get(), declaration, source, newLine));
        }
        else
        {
            // With no such block, a new "name { ... }" wrapping the indented declaration becomes
            // the parent's last entry.
            changes.add(insertBeforeClose(parent,
                blockName + " {" + newLine + indent(declaration, newLine) + newLine + "}", source, newLine));
        }
    }

    /**
     * An insertion of text as the last entry of the block, one level deeper than the block's own
     * line. For the root, the text goes at the end of the file.
     */
    private static CodeChange.BlockChange insertBeforeClose(GradleParser.Block block, String text, String source,
                                                            String newLine)
    {
        // For a real block this is the index of its closing brace, and lineStart is the start of
        // that brace's line.
        int close = block.getEnd();
        int lineStart = source.lastIndexOf('\n', close - 1) + 1;
        // The root has a negative start and its end is the end of the file; the separator leaves
        // one blank line before the text, which takes one line break when the file already ends in
        // one and two when it does not, and only a leading break when the file is empty.
        if (block.start < 0)
        {
            String separator = close == 0 || source.endsWith("\n") ? newLine : newLine + newLine;
            return new CodeChange.Insertion(close, separator + text + newLine, HasChange.ChangePriority.NEW);
        }
        String beforeClose = source.substring(lineStart, close);
        // The brace is alone on its line, so the text goes on new lines just above it, indented
        // one level past the brace's own indent; a brace line "    }" gives those four spaces plus
        // one level.
        if (beforeClose.trim().isEmpty())
        {
            return new CodeChange.Insertion(lineStart, reindent(indent(text, newLine), beforeClose, newLine) + newLine,
                HasChange.ChangePriority.NEW);
        }
        // The brace shares its line with content, as in "dependencies { compile 'x' }", so the
        // text goes before the brace on its own line, indented one level past the header line's
        // indent, and the brace moves to a new line at the header's indent; a header on the first
        // line gives -1 + 1, that is 0.
        int headerStart = source.lastIndexOf('\n', block.start) + 1;
        String headerIndent = leadingWhitespace(source.substring(headerStart));
        return new CodeChange.Insertion(close, newLine + reindent(indent(text, newLine), headerIndent, newLine)
            + newLine + headerIndent, HasChange.ChangePriority.NEW);
    }

    private static String indent(String text, String newLine)
    {
        return GradleUtils.indentString(text, 1, newLine);
    }

    private static String reindent(String text, String indent, String newLine)
    {
        // Prefixes indent to the first line and after every separator, so inner lines shift only
        // if they use the same separator as newLine.
        return indent + text.replace(newLine, newLine + indent);
    }

    private static String leadingWhitespace(String line)
    {
        // Only spaces and tabs count; an all-blank line is returned whole.
        int i = 0;
        while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t'))
        {
            i++;
        }
        return line.substring(0, i);
    }
}
