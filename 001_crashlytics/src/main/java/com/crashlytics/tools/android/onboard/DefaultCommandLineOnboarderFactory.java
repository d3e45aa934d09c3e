/*
 * Builds the onboarder used from the command line out of three parts. One writes three NDK-related
 * entries to the fabric.properties file, one records two fixed kits with pinned versions in the
 * kits properties file, and one updates the manifest with the API key and the internet permission.
 * The three are handed to ChainedOnboarder in that order.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.project.ManifestProvider;
import com.google.common.base.Optional;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultCommandLineOnboarderFactory implements CommandLineOnboarderFactory
{
    private static final boolean INJECT_INTERNET_PERMISSION = true;
    private final ManifestProvider _manifestProvider;
    private final File _kitsProperties;
    private final File _fabricProperties;

    public DefaultCommandLineOnboarderFactory(
        ManifestProvider manifestProvider,
        File kitsProperties,
        File fabricProperties)
    {
        _manifestProvider = manifestProvider;
        _kitsProperties = kitsProperties;
        _fabricProperties = fabricProperties;
    }

    /**
     * Optional.of rejects a null apiKey with a NullPointerException before any onboarder is
     * returned. The manifest onboarder's second optional argument is left absent.
     */
    public Onboarder createOnboarder(String apiKey) throws Exception
    {
        Code kitsCode = new FileCode(_kitsProperties);
        List<KitPropertiesOnboarder.KitVersionPair> kitsWithVersions = Arrays.asList(
            new KitPropertiesOnboarder.KitVersionPair(OnboardingConstants.CRASHLYTICS_KIT, "2.5.5"),
            new KitPropertiesOnboarder.KitVersionPair(OnboardingConstants.CRASHLYTICS_NDK_KIT, "1.1.2")
        );
        Onboarder kitPropertiesOnboarder = new KitPropertiesOnboarder(kitsCode, kitsWithVersions);

        Map<String, String> fabricProperties = new HashMap<String, String>();
        fabricProperties.put("enableNDK", "true");
        fabricProperties.put("androidNdkOut", "obj");
        fabricProperties.put("androidNdkLibsOut", "libs");
        Onboarder fabricPropertiesOnboarder = new PropertiesOnboarder(new FileCode(_fabricProperties), "fabric.properties", fabricProperties);

        Onboarder manifestOnboarder = new ManifestOnboarder(_manifestProvider, Optional.of(apiKey), Optional.<String>absent(), INJECT_INTERNET_PERMISSION);

        return new ChainedOnboarder(fabricPropertiesOnboarder, kitPropertiesOnboarder, manifestOnboarder);
    }
}
