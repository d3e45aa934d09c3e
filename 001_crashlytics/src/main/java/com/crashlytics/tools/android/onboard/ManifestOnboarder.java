/*
 * Reads the manifest through a ManifestProvider, both as parsed data and as raw text, and plans
 * text edits against that text. If requested and not yet declared, the INTERNET permission goes
 * just above the application element. addApiKeyChange then adds the API key meta-data or swaps its
 * value. The edits return as one CodeChange on getManifestCode, which a subclass can override.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.android.project.ManifestProvider;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts the API key meta-data and the INTERNET permission into AndroidManifest.xml. A key already
 * there with another value gets its value replaced.
 */
public class ManifestOnboarder extends EmptyOnboarder
{
    private static final String INTERNET_PERMISSION = "android.permission.INTERNET";
    private static final Pattern API_KEY_ELEMENT = Pattern.compile("<meta-data[^>]*?com\\.crashlytics\\.ApiKey[^>]*>");
    private static final Pattern VALUE_ATTRIBUTE = Pattern.compile("android:value\\s*=\\s*\"([^\"]*)\"");

    private final ManifestProvider _manifestProvider;
    private final Optional<String> _apiKey;
    private final Optional<String> _kitName;
    private final boolean _injectInternetPermission;

    /**
     * @param apiKey the key to write; absent leaves the key as it is.
     * @param kitName the kit the manifest is onboarded for, if any; only logged.
     */
    public ManifestOnboarder(ManifestProvider manifestProvider,
                             Optional<String> apiKey,
                             Optional<String> kitName,
                             boolean injectInternetPermission)
    {
        _manifestProvider = manifestProvider;
        _apiKey = apiKey;
        _kitName = kitName;
        _injectInternetPermission = injectInternetPermission;
    }

    @Override
    public List<CodeChange> getCodeChanges() throws OnboardException
    {
        try
        {
            DeveloperTools.logD("Onboarding the manifest" + (_kitName.isPresent() ? " for " + _kitName.get() : ""));
            ManifestData manifestData = _manifestProvider.getManifestData();
            String source = _manifestProvider.getManifestString();
            String newLine = AndroidOnboarder.getLineSeparator(source);
            List<CodeChange.BlockChange> changes = new ArrayList<CodeChange.BlockChange>();

            // Multiline mode lets ^ match at each line start, so group 1 is the whitespace before
            // the application tag. A tag preceded by other text on its line does not match.
            Matcher application = Pattern.compile("(?m)^([ \\t]*)<application\\b").matcher(source);
            if (!application.find())
            {
                throw new OnboardException("Crashlytics could not find the application element in the manifest.");
            }
            // An unindented application tag falls back to four spaces, so inserted elements are
            // still indented.
            String indent = application.group(1).isEmpty() ? "    " : application.group(1);

            if (_injectInternetPermission && !manifestData.usesPermission(INTERNET_PERMISSION))
            {
                // Inserting at the start of the line, before the tag's own indentation, puts the
                // permission on its own line with a blank line after it. The application line
                // below is unchanged.
                changes.add(new CodeChange.Insertion(application.start(),
                    indent + Onboarder.INTERNET_PERMISSION_XML + newLine + newLine, HasChange.ChangePriority.NEW));
            }

            if (_apiKey.isPresent())
            {
                addApiKeyChange(changes, source, manifestData.getApiKey(), indent, newLine);
            }
            return Collections.singletonList(
                new CodeChange(_manifestProvider.getManifestFile().getName(), getManifestCode(), changes));
        }
        catch (ManifestData.ManifestIOException e)
        {
            throw new OnboardException(e.getMessage(), e);
        }
    }

    /**
     * The code the manifest changes are applied to; the manifest file itself by default.
     */
    protected Code getManifestCode() throws ManifestData.ManifestIOException
    {
        return new FileCode(_manifestProvider.getManifestFile());
    }

    private void addApiKeyChange(List<CodeChange.BlockChange> changes, String source, String currentKey,
                                 String indent, String newLine) throws OnboardException
    {
        String apiKey = _apiKey.get();
        // A null key means the manifest declares none, so a new meta-data element goes before the
        // last </application>.
        if (currentKey == null)
        {
            int close = source.lastIndexOf("</application>");
            if (close < 0)
            {
                throw new OnboardException("Crashlytics could not find the end of the application element.");
            }
            int lineStart = source.lastIndexOf('\n', close - 1) + 1;
            boolean closeOnOwnLine = source.substring(lineStart, close).trim().isEmpty();
            // Doubling the indent nests the element one level inside application, e.g. four spaces
            // becomes eight.
            String element = indent + indent + String.format(Onboarder.METADATA_ELEMENT_FORMAT, apiKey) + newLine;
            // If </application> is alone on its line, the element goes at that line's start, above
            // it. Otherwise a separator comes first, and the closing tag follows the element's own
            // separator onto the next line.
            changes.add(closeOnOwnLine
                ? new CodeChange.Insertion(lineStart, element, HasChange.ChangePriority.NEW)
                : new CodeChange.Insertion(close, newLine + element, HasChange.ChangePriority.NEW));
            return;
        }
        if (currentKey.equals(apiKey))
        {
            return;
        }
        // The first meta-data tag containing com.crashlytics.ApiKey is used, and android:value is
        // searched only inside that tag.
        Matcher element = API_KEY_ELEMENT.matcher(source);
        if (!element.find())
        {
            throw new OnboardException("Crashlytics could not find the API key in the manifest.");
        }
        Matcher value = VALUE_ATTRIBUTE.matcher(element.group());
        if (!value.find())
        {
            throw new OnboardException("Crashlytics could not find the API key value in the manifest.");
        }
        // The value offsets are relative to the tag text, so adding the tag's start places them in
        // the whole source. Only the text between the quotes is replaced.
        int start = element.start() + value.start(1);
        int end = element.start() + value.end(1);
        changes.add(new CodeChange.Deletion(start, end, HasChange.ChangePriority.UPDATE));
        changes.add(new CodeChange.Insertion(end, apiKey, HasChange.ChangePriority.UPDATE));
    }
}
