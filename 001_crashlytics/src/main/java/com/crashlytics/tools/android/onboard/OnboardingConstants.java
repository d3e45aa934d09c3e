/*
 * Holds the static catalogue used in onboarding: repository and plugin descriptors, the kits with
 * their keys, build properties and documentation, the default and beta kit lists, and helpers
 * naming the start class and method. Static initializers run in textual order, so each constant
 * must follow those it reads. The repositories come before FABRIC_PLUGIN and the kits, and the
 * kits come before the static block and the two lists.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The catalogue of kits the plugin onboards, the repositories and Gradle plugin they come from, and
 * the calls that start them. The repositories are declared first: the kit factories read them
 * while this class initializes.
 */
public class OnboardingConstants
{
    public static final String FABRIC_REPOSITORY_URL = "https://maven.fabric.io/public";
    public static final String LEGACY_CRASHLYTICS_REPOSITORY_URL = "http://download.crashlytics.com/maven";
    public static final String JCENTER_REPOSITORY_URL = "https://jcenter.bintray.com";

    public static final Repository FABRIC_REPOSITORY = Repository.createPublicRepository(FABRIC_REPOSITORY_URL);
    public static final Repository LEGACY_CRASHLYTICS_REPOSITORY =
        Repository.createPublicRepository(LEGACY_CRASHLYTICS_REPOSITORY_URL);
    /**
     * JCenter is built with the constructor and its own Type, not as a public repository, and both
     * optional parts are absent.
     */
    public static final Repository JCENTER_REPOSITORY = new Repository(
        Repository.Type.JCENTER, JCENTER_REPOSITORY_URL, Optional.<String>absent(), Optional.<String>absent());
    /**
     * Stands for an authenticated repository whose URL and credentials were written to
     * gradle.properties.
     */
    public static final Repository PROPERTIES_REPOSITORY = new Repository(
        Repository.Type.PROPERTIES, Repository.URL_PROPERTY, Optional.<String>absent(), Optional.<String>absent());

    /**
     * 1.+ is a Gradle dynamic version that resolves to the newest available 1.x release.
     */
    public static final PluginDescriptor FABRIC_PLUGIN =
        new PluginDescriptor("io.fabric", "io.fabric.tools", "gradle", "1.+", FABRIC_REPOSITORY);

    /**
     * These are the parts of the injected start calls: getFabricStartMethod pairs the Fabric class
     * with with, getLegacyStartMethod pairs the Crashlytics class with start, and both are nested
     * in onCreate.
     */
    private static final String FABRIC_START_CLASS = "io.fabric.sdk.android.Fabric";
    private static final String FABRIC_START_METHOD = "with";
    private static final String LEGACY_START_CLASS = "com.crashlytics.android.Crashlytics";
    private static final String LEGACY_START_METHOD = "start";
    private static final String START_PARENT_METHOD = "onCreate";

    /**
     * Crashlytics, its NDK kit, Answers and the base kit share the fabric terms key, and Twitter
     * and Digits share twitter. MoPub and Stripe have their own.
     */
    private static final String FABRIC_TERMS = "fabric";
    private static final String TWITTER_TERMS = "twitter";

    /**
     * Built directly, not through standardKit. Both initializations are absent, it has no images,
     * keys or build properties, and it carries an explicit version 1.3.6, which standardKit has no
     * parameter for.
     */
    public static final Kit FABRIC_BASE_KIT = new Kit(
        "fabric", "io.fabric.sdk.android.fabric", "io.fabric.sdk.android", "fabric", Optional.of("1.3.6"),
        FABRIC_REPOSITORY, "Fabric", Optional.<FabricKitInitialization>absent(), Optional.<KitInitialization>absent(),
        Optional.of(FABRIC_TERMS), Optional.<String>absent(), Optional.<String>absent(), "The Fabric base library.",
        Kit.Packaging.AAR, Kit.HasProguardConfig.NO, Kit.HasAutomaticAccountProvisioning.NO, Kit.NeedsFabricBase.NO,
        Collections.<KeyName>emptyList(), Optional.<KitGroup>absent(), BuildProperty.none(),
        Optional.<DocumentationDescriptor>absent(), Optional.<URL>absent());

    /**
     * Through standardKit, the id crashlytics also names the image files, and the start class is
     * wrapped with no arguments.
     */
    public static final Kit CRASHLYTICS_KIT = standardKit("crashlytics", "com.crashlytics.sdk.android", "crashlytics",
        "Crashlytics", "com.crashlytics.android.Crashlytics", Optional.<String>absent(), FABRIC_TERMS,
        "The most powerful, yet lightest weight crash reporting solution.", Kit.HasProguardConfig.NO,
        Kit.HasAutomaticAccountProvisioning.NO, Kit.NeedsFabricBase.NO, Collections.<KeyName>emptyList(),
        BuildProperty.none(), Optional.<DocumentationDescriptor>absent());

    /**
     * The only kit here given build properties and documentation. If
     * GradleBuildPropertiesOnboarder receives this set, the TOGGLE enableNdk is written bare and
     * the PATHs are quoted, e.g. androidNdkOut 'src/main/obj'.
     */
    public static final Kit CRASHLYTICS_NDK_KIT = standardKit("crashlytics-ndk", "com.crashlytics.sdk.android",
        "crashlytics-ndk", "Crashlytics NDK", "com.crashlytics.android.ndk.CrashlyticsNdk",
        Optional.<String>absent(), FABRIC_TERMS, "Crash reporting for the native code of your app.",
        Kit.HasProguardConfig.NO, Kit.HasAutomaticAccountProvisioning.NO, Kit.NeedsFabricBase.NO,
        Collections.<KeyName>emptyList(),
        BuildProperty.of(
            new BuildProperty("enableNdk", "true", "Upload native symbols", BuildProperty.Type.TOGGLE, true),
            new BuildProperty("androidNdkOut", "src/main/obj", "Directory of the unstripped native libraries",
                BuildProperty.Type.PATH, true),
            new BuildProperty("androidNdkLibsOut", "src/main/libs", "Directory of the stripped native libraries",
                BuildProperty.Type.PATH, true)),
        Optional.of(new DocumentationDescriptor("Upload your native symbols",
            "After each native build, run the crashlyticsUploadSymbols task of your build variant "
                + "(for example ./gradlew crashlyticsUploadSymbolsRelease) so native crashes are symbolicated.",
            "https://docs.fabric.io/android/crashlytics/ndk.html", "NDK documentation")));

    public static final Kit ANSWERS_KIT = standardKit("answers", "com.crashlytics.sdk.android", "answers", "Answers",
        "com.crashlytics.android.answers.Answers", Optional.<String>absent(), FABRIC_TERMS,
        "Real-time analytics of how your app is used.", Kit.HasProguardConfig.NO,
        Kit.HasAutomaticAccountProvisioning.NO, Kit.NeedsFabricBase.NO, Collections.<KeyName>emptyList(),
        BuildProperty.none(), Optional.<DocumentationDescriptor>absent());

    /**
     * Both keys are in the primary group. Because KeyName equality is group and name, Twitter and
     * Digits, which list these same objects, name the same two keys.
     */
    public static final KeyName TWITTER_CONSUMER_KEY = new KeyName("primary", "consumerKey", "Consumer Key");
    public static final KeyName TWITTER_CONSUMER_SECRET = new KeyName("primary", "consumerSecret", "Consumer Secret");

    /**
     * The only kit here started through FabricKitInitialization with an argument: the variable
     * named by TwitterAuthCodeBlockFactory.AUTH_CONFIG_VARIABLE.
     */
    public static final Kit TWITTER_KIT = standardKit("twitter", "com.twitter.sdk.android", "twitter", "Twitter",
        "com.twitter.sdk.android.Twitter", Optional.of(TwitterAuthCodeBlockFactory.AUTH_CONFIG_VARIABLE),
        TWITTER_TERMS, "Log in with Twitter, and show and compose Tweets in your app.", Kit.HasProguardConfig.YES,
        Kit.HasAutomaticAccountProvisioning.YES, Kit.NeedsFabricBase.NO,
        ImmutableList.of(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET), BuildProperty.none(),
        Optional.<DocumentationDescriptor>absent());

    public static final Kit DIGITS_KIT = standardKit("digits", "com.digits.sdk.android", "digits", "Digits",
        "com.digits.sdk.android.Digits", Optional.<String>absent(), TWITTER_TERMS,
        "Sign in with a phone number.", Kit.HasProguardConfig.NO, Kit.HasAutomaticAccountProvisioning.YES,
        Kit.NeedsFabricBase.NO, ImmutableList.of(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET),
        BuildProperty.none(), Optional.<DocumentationDescriptor>absent());

    /**
     * The only kit here marked NeedsFabricBase.YES.
     */
    public static final Kit MOPUB_KIT = standardKit("mopub", "com.mopub.sdk.android", "mopub", "MoPub",
        "com.mopub.common.MoPub", Optional.<String>absent(), "mopub", "Monetize your app with ads.",
        Kit.HasProguardConfig.YES, Kit.HasAutomaticAccountProvisioning.YES, Kit.NeedsFabricBase.YES,
        Collections.<KeyName>emptyList(), BuildProperty.none(), Optional.<DocumentationDescriptor>absent());

    public static final KeyName STRIPE_PUBLISHABLE_KEY = new KeyName("primary", "publishable", "Publishable Key");

    /**
     * A third-party kit from JCenter with no initialization of any kind and stripe as its terms
     * key.
     */
    public static final Kit STRIPE_KIT = Kit.createThirdPartyKit("com.stripe", "stripe-android", JCENTER_REPOSITORY,
        "Stripe", Optional.<KitInitialization>absent(), Optional.of("stripe"), kitImage("stripe"),
        kitLargeImage("stripe"), Kit.Packaging.AAR, Kit.HasProguardConfig.NO, Kit.HasAutomaticAccountProvisioning.NO,
        Kit.NeedsFabricBase.NO, ImmutableList.of(STRIPE_PUBLISHABLE_KEY));

    /**
     * The pre-Fabric SDK, started with Crashlytics.start(this).
     */
    public static final Kit LEGACY_CRASHLYTICS_KIT = Kit.createLegacyKit("crashlytics-legacy", "com.crashlytics.android",
        "crashlytics", "1.1.13", new FabricKitInitialization(new KitClass(LEGACY_START_CLASS), Optional.<String>absent()),
        "Crashlytics", kitImage("crashlytics"));

    /**
     * This block runs after both kits it names are assigned; placed above them, it would hand null
     * to the descriptors. It changes CRASHLYTICS_NDK_KIT in place before the lists below are
     * built.
     */
    static
    {
        // Onboarding the NDK kit brings the Java crash reporting kit along.
        CRASHLYTICS_NDK_KIT.registerAsKitGroup(new KitGroup("Report native crashes too?",
            new KitGroup.Descriptor(CRASHLYTICS_KIT, "Java", KitGroup.Descriptor.OnboardDirective.ONBOARD),
            new KitGroup.Descriptor(CRASHLYTICS_NDK_KIT, "NDK", KitGroup.Descriptor.OnboardDirective.ONBOARD)));
    }

    /**
     * ImmutableList.of throws on a null element, so both lists must stay below every kit they
     * hold.
     */
    public static final List<Kit> DEFAULT_KITS =
        ImmutableList.of(CRASHLYTICS_KIT, ANSWERS_KIT, TWITTER_KIT, DIGITS_KIT, MOPUB_KIT);

    public static final List<Kit> BETA_KITS = ImmutableList.of(CRASHLYTICS_NDK_KIT, STRIPE_KIT);

    /**
     * Each call returns a new descriptor for Crashlytics.start nested in onCreate.
     */
    public static NestedMethodInvocation getLegacyStartMethod()
    {
        return new NestedMethodInvocation(LEGACY_START_CLASS, LEGACY_START_METHOD, START_PARENT_METHOD);
    }

    /**
     * Each call returns a new descriptor for Fabric.with nested in onCreate.
     */
    public static NestedMethodInvocation getFabricStartMethod()
    {
        return new NestedMethodInvocation(FABRIC_START_CLASS, FABRIC_START_METHOD, START_PARENT_METHOD);
    }

    /**
     * The simple name of the class whose start method initializes the SDK: Fabric with kits,
     * Crashlytics without.
     */
    public static String startClass(boolean hasKitsEnabled)
    {
        // These are the simple names of FABRIC_START_CLASS and LEGACY_START_CLASS, paired with
        // startMethod: Fabric.with or Crashlytics.start.
        return hasKitsEnabled ? "Fabric" : "Crashlytics";
    }

    public static String startMethod(boolean hasKitsEnabled)
    {
        return hasKitsEnabled ? FABRIC_START_METHOD : LEGACY_START_METHOD;
    }

    /**
     * Matches the Fabric-era Crashlytics kit or the pre-Fabric one.
     */
    public static boolean isCrashlyticsKit(Kit kit)
    {
        return kit.isSameArtifact(CRASHLYTICS_KIT) || kit.isSameArtifact(LEGACY_CRASHLYTICS_KIT);
    }

    /**
     * Fills in what the standard kits share: AAR packaging, a FabricKitInitialization of kitClass
     * with args, no other initialization, no kit group, no URL, and image paths built from id.
     */
    private static Kit standardKit(String id,
                                   String groupId,
                                   String artifactId,
                                   String prettyName,
                                   String kitClass,
                                   Optional<String> args,
                                   String termsKey,
                                   String description,
                                   Kit.HasProguardConfig hasProguardConfig,
                                   Kit.HasAutomaticAccountProvisioning hasAutomaticAccountProvisioning,
                                   Kit.NeedsFabricBase needsFabricBase,
                                   List<KeyName> keyNames,
                                   Set<BuildProperty> buildProperties,
                                   Optional<DocumentationDescriptor> documentation)
    {
        return Kit.createStandardKit(id, groupId, artifactId, prettyName,
            Optional.of(new FabricKitInitialization(new KitClass(kitClass), args)),
            Optional.<KitInitialization>absent(), Optional.of(termsKey), kitImage(id), kitLargeImage(id), description,
            Kit.Packaging.AAR, hasProguardConfig, hasAutomaticAccountProvisioning, needsFabricBase, keyNames,
            Optional.<KitGroup>absent(), buildProperties, documentation, Optional.<URL>absent());
    }

    /**
     * For example, crashlytics-ndk gives resources/images/kits/crashlytics-ndk.png. kitLargeImage
     * differs only in using the large-images directory.
     */
    private static Optional<String> kitImage(String id)
    {
        return Optional.of("resources/images/kits/" + id + ".png");
    }

    private static Optional<String> kitLargeImage(String id)
    {
        return Optional.of("resources/large-images/kits/" + id + ".png");
    }
}
