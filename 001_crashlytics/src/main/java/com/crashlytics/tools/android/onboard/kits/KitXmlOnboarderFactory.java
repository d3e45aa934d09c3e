package com.crashlytics.tools.android.onboard.kits;

import com.crashlytics.api.KitAccount;
import com.crashlytics.tools.android.onboard.EmptyOnboarder;
import com.crashlytics.tools.android.onboard.KeyName;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.Onboarder;
import com.crashlytics.tools.android.onboard.XmlOnboarder;
import com.google.common.base.Optional;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Puts a kit account's keys into strings.xml, one string each, named after the kit and the key
 * (e.g. "twitter_consumerKey"). A kit without keys, or without an account, changes nothing.
 */
public class KitXmlOnboarderFactory
{
    public static Onboarder create(Kit kit,
                                   Optional<KitAccount> kitAccount,
                                   XmlOnboarder.DefaultModifiableXmlProvider provider,
                                   XmlOnboarder.DefaultModifiableXmlProvider exampleProvider)
    {
        if (!kit.hasAccountKeys() || !kitAccount.isPresent() || !kitAccount.get().has(kit.getAccountKeyNames()))
        {
            return new EmptyOnboarder();
        }
        Map<String, String> strings = new LinkedHashMap<String, String>();
        for (KeyName keyName : kit.getAccountKeyNames())
        {
            strings.put(kit.getArtifactId().replace('-', '_') + "_" + keyName.getName(),
                kitAccount.get().keys.get(keyName.getGroup()).get(keyName.getName()));
        }
        return new XmlOnboarder(strings, provider, exampleProvider);
    }
}
