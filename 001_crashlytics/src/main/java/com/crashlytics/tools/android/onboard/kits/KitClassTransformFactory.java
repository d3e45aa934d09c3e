/*
 * Builds a deferred edit. create returns an Expression whose apply takes the ModifiableClass from
 * the Environment and picks one of two paths by artifact identity: the legacy Crashlytics path or
 * the Fabric path. The Fabric path turns each onboardable kit of the group into a constructor
 * string, adds the imports, then reuses, converts or creates the single start call that those
 * strings join as parameters. The Twitter auth code and the kits' own init calls are both placed
 * relative to that start call, so the call must be settled before either is added.
 */
package com.crashlytics.tools.android.onboard.kits;

import com.crashlytics.api.KitAccount;
import com.crashlytics.tools.android.onboard.FabricKitInitialization;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.KitInitialization;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.onboard.TwitterAuthCodeBlockFactory;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.general.Environment;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Builds the change a kit makes to the start class: the imports, then a start call in onCreate
 * that passes every kit of the group, e.g. Fabric.with(this, new Crashlytics()). An existing start
 * call gets the missing kits added; a legacy Crashlytics.start(...) is replaced by the Fabric call
 * as a forced upgrade.
 */
public class KitClassTransformFactory
{
    /**
     * Context argument for a start call created from scratch. A converted legacy call keeps its
     * own first argument instead, and falls back to this only when it has none.
     */
    private static final String CONTEXT = "this";

    public static Expression<Void> create(final Kit kit, final Optional<KitAccount> kitAccount)
    {
        return new Expression<Void>()
        {
            @Override
            public Void apply(Environment environment) throws OnboardException
            {
                ModifiableClass modifiableClass = environment.getModifiableClass();
                // Only a kit of the same artifact as the legacy constant takes the legacy path;
                // every other kit goes through Fabric.
                if (kit.isSameArtifact(OnboardingConstants.LEGACY_CRASHLYTICS_KIT))
                {
                    applyLegacy(modifiableClass);
                }
                else
                {
                    applyFabric(modifiableClass, kit, kitAccount);
                }
                // There is nothing to yield; the work is the edits made on modifiableClass.
                return null;
            }

            @Override
            public String toString()
            {
                return "Start " + kit.getPrettyName() + " in onCreate";
            }
        };
    }

    private static void applyLegacy(ModifiableClass modifiableClass) throws OnboardException
    {
        // Imports are added even when the start call already exists. Passing false selects only
        // the legacy class import.
        modifiableClass.addImports(ImmutableList.copyOf(KitUtils.importsForKits(
            OnboardingConstants.LEGACY_CRASHLYTICS_KIT, false)));
        NestedMethodInvocation legacyStart = OnboardingConstants.getLegacyStartMethod();
        // The presence check keeps a rerun from adding a second legacy start call.
        if (!modifiableClass.hasMethodInvocation(legacyStart))
        {
            modifiableClass.create(legacyStart, ImmutableList.of(CONTEXT));
        }
    }

    private static void applyFabric(ModifiableClass modifiableClass, Kit kit, Optional<KitAccount> kitAccount)
        throws OnboardException
    {
        // A grouped kit onboards its whole group at once, so one start call carries every
        // onboardable kit of the group.
        List<Kit> kits = KitUtils.getOnboardableKitsFromKitGroup(kit);
        ImmutableList.Builder<String> kitArguments = ImmutableList.builder();
        Optional<String> twitterArgument = Optional.absent();
        for (Kit onboardableKit : kits)
        {
            Optional<FabricKitInitialization> initialization = onboardableKit.getFabricKitInitialization();
            if (initialization.isPresent())
            {
                // A kit class named K with args a yields "new K(a)"; with no args it yields "new
                // K()".
                String argument = "new " + initialization.get().getKitClass().getClassName()
                    + "(" + initialization.get().getArgs().or("") + ")";
                kitArguments.add(argument);
                // The kit whose argument is exactly the auth config variable is remembered, so its
                // auth code can be added once below.
                if (initialization.get().getArgs().equals(Optional.of(TwitterAuthCodeBlockFactory.AUTH_CONFIG_VARIABLE)))
                {
                    twitterArgument = Optional.of(argument);
                }
            }
        }
        List<String> arguments = kitArguments.build();
        modifiableClass.addImports(ImmutableList.copyOf(KitUtils.importsForKits(kit, true)));
        // When no kit of the group has a Fabric constructor, no start call is made or touched. The
        // imports above are still added, and the kits' own init calls go in without a start call
        // to follow.
        if (arguments.isEmpty())
        {
            addKitInitializations(modifiableClass, kits, false);
            return;
        }

        NestedMethodInvocation fabricStart = OnboardingConstants.getFabricStartMethod();
        NestedMethodInvocation legacyStart = OnboardingConstants.getLegacyStartMethod();
        // Lookup order: an existing Fabric call is reused; otherwise a legacy call is converted in
        // place; otherwise a new call is created.
        Optional<ModifiableMethodInvocation> existing = modifiableClass.get(fabricStart);
        ModifiableMethodInvocation start;
        if (existing.isPresent())
        {
            start = existing.get();
        }
        else if (modifiableClass.hasMethodInvocation(legacyStart))
        {
            // The legacy call's context argument is kept for the Fabric call that replaces it.
            String context = modifiableClass.get(legacyStart).get().getParameter(0).or(CONTEXT);
            // The legacy call was found just above, so replace is expected to yield the new
            // invocation.
            start = modifiableClass.replace(fabricStart, legacyStart, ImmutableList.of(context)).get();
            // Records that the class was moved off the legacy start, so callers can treat this as
            // a forced upgrade.
            modifiableClass.flagUpgrade();
        }
        else
        {
            start = modifiableClass.create(fabricStart, ImmutableList.of(CONTEXT));
        }

        // Once the Twitter kit is passed its auth config, the constants are in place too.
        if (twitterArgument.isPresent() && !start.isParameterSet(twitterArgument.get()))
        {
            // This runs before the parameters are added below. On a first run the Twitter argument
            // is therefore not yet set; on a rerun where the call already carries it, the fields
            // and the initialization are not inserted a second time.
            addTwitterAuth(modifiableClass, start, kitAccount);
        }
        for (String argument : arguments)
        {
            // Parameters are added in the group's kit order.
            start.addParameter(argument);
        }
        // The flag comes from the start call itself, so whether init calls go after it or at the
        // top depends on what existed() reports for a reused, converted or new call.
        addKitInitializations(modifiableClass, kits, start.existed());
    }

    /**
     * The key and secret constants and the auth config passed to the Twitter kit. Without an account
     * the constants hold placeholders for the user to fill in.
     */
    private static void addTwitterAuth(ModifiableClass modifiableClass,
                                       ModifiableMethodInvocation start,
                                       Optional<KitAccount> kitAccount) throws OnboardException
    {
        // These placeholder names stay unless an account is given and it holds both Twitter keys;
        // either key alone does not replace them.
        String key = "TWITTER_KEY";
        String secret = "TWITTER_SECRET";
        if (kitAccount.isPresent() && kitAccount.get().has(ImmutableList.of(
            OnboardingConstants.TWITTER_CONSUMER_KEY, OnboardingConstants.TWITTER_CONSUMER_SECRET)))
        {
            // Each value is looked up by the key's group, then by its name in that group's map.
            key = kitAccount.get().keys.get(OnboardingConstants.TWITTER_CONSUMER_KEY.getGroup())
                .get(OnboardingConstants.TWITTER_CONSUMER_KEY.getName());
            secret = kitAccount.get().keys.get(OnboardingConstants.TWITTER_CONSUMER_SECRET.getGroup())
                .get(OnboardingConstants.TWITTER_CONSUMER_SECRET.getName());
        }
        modifiableClass.addImports(ImmutableList.copyOf(TwitterAuthCodeBlockFactory.getImports()));
        // The declaration code comes as one string; splitting on newlines adds each line as its
        // own field.
        modifiableClass.addFields(ImmutableList.copyOf(
            Splitter.on('\n').split(TwitterAuthCodeBlockFactory.getAuthDeclarationCode("", key, secret))));
        // The auth config initialization goes directly before the start call, so the variable is
        // set by the time the call passes it to the kit.
        start.insertBefore(ImmutableList.of(TwitterAuthCodeBlockFactory.getVariableInitializationCode("")));
    }

    /**
     * Kits started by a call of their own get it after the Fabric call, or at the start of onCreate.
     */
    private static void addKitInitializations(ModifiableClass modifiableClass, List<Kit> kits, boolean afterFabric)
        throws OnboardException
    {
        for (Kit kit : kits)
        {
            Optional<KitInitialization> initialization = kit.getKitInitialization();
            if (!initialization.isPresent())
            {
                continue;
            }
            // The call is matched within the same enclosing method as the Fabric start call, so an
            // identical call elsewhere in the class does not count.
            NestedMethodInvocation call = new NestedMethodInvocation(
                initialization.get().getKitClass().getFullyQualifiedName(), initialization.get().getMethod(),
                OnboardingConstants.getFabricStartMethod().parentMethod);
            // Calls already present are skipped, so rerunning onboarding adds no duplicates.
            if (modifiableClass.hasMethodInvocation(call))
            {
                continue;
            }
            // Args, when present, form one string passed as a single argument; absent args give an
            // empty argument list.
            List<String> arguments = initialization.get().getArgs().isPresent()
                ? ImmutableList.of(initialization.get().getArgs().get()) : ImmutableList.<String>of();
            if (afterFabric)
            {
                modifiableClass.createAfter(OnboardingConstants.getFabricStartMethod(), call, arguments);
            }
            else
            {
                modifiableClass.create(call, arguments);
            }
        }
    }
}
