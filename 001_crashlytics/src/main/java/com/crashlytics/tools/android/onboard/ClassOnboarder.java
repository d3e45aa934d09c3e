/*
 * Works out the source edits that add kit initialization to an app, choosing between the
 * manifest's main activity and its Application class. getCodeChanges reads the manifest, asks
 * getChanges for a proposed edit of each candidate, and picks one. getChanges builds the kit's
 * transform expression, loads the class through the subclass-supplied getModifiableClass, notes
 * whether a start call is already there, then applies the expression. getCodeChangeDirections runs
 * the same transform over a bundled example activity, producing instructions rather than real
 * edits.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.api.KitAccount;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.directions.ModifiableExampleClass;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.android.onboard.dsl.general.EnvironmentFactory;
import com.crashlytics.tools.android.onboard.dsl.general.Expression;
import com.crashlytics.tools.android.onboard.kits.KitClassTransformFactory;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.android.project.ManifestProvider;
import com.google.common.base.Optional;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class ClassOnboarder extends EmptyOnboarder
{
    protected final Kit _kit;
    protected final ManifestProvider _manifestProvider;
    private final Optional<KitAccount> _kitAccount;

    public ClassOnboarder(Kit kit, Optional<KitAccount> kitAccount, ManifestProvider manifestProvider)
    {
        _kit = kit;
        _kitAccount = kitAccount;
        _manifestProvider = manifestProvider;
    }

    /**
     * Priority is an activity that already calls a start method, then any Application class
     * result, then any activity result. Example: if the activity has no start call and the
     * manifest names no Application class, the application lookup gives absent, so the activity
     * edit is returned.
     */
    public List<CodeChange> getCodeChanges() throws OnboardException
    {
        DeveloperTools.logD("Getting code changes...");

        try
        {
            ManifestData manifestData = _manifestProvider.getManifestData();

            // Check the MainActivity first
            Optional<Onboarding> activityChanges =
                getChanges(Optional.fromNullable(manifestData.getMainActivity()), ClassType.Activity);
            DeveloperTools.logD("Activity Changes: " + activityChanges);

            if (activityChanges.isPresent() && activityChanges.get().sdkAlreadyInitialized)
            {
                return Collections.singletonList(activityChanges.get().changes);
            }

            // Then try the Application class
            Optional<Onboarding> applicationChanges =
                getChanges(Optional.fromNullable(manifestData.getApplicationClass()), ClassType.Application);
            DeveloperTools.logD("Application Changes: " + applicationChanges);

            if (applicationChanges.isPresent())
            {
                return Collections.singletonList(applicationChanges.get().changes);
            }

            // Otherwise fall back to the main activity
            if (activityChanges.isPresent())
            {
                return Collections.singletonList(activityChanges.get().changes);
            }
            else
            {
                throw new OnboardException("Crashlytics could not find a place to inject initialization code.");
            }
        }
        catch (ManifestData.ManifestIOException e)
        {
            // Manifest read failures become an OnboardException that carries the original cause.
            throw new OnboardException("Crashlytics encountered an issue reading the manifest " + e.getMessage(), e);
        }
    }

    /**
     * Returns absent when the class name is absent, or when anything in loading, checking or
     * transforming throws. Such failures are only logged as warnings, so getCodeChanges falls
     * through to the next candidate.
     */
    protected Optional<Onboarding> getChanges(Optional<String> classToModify, ClassType classType)
    {
        if (classToModify.isPresent())
        {
            Expression<Void> changeExpression = getChanges(_kit, _kitAccount);
            DeveloperTools.logD("Changes to class file:\n\n" + changeExpression);

            try
            {
                ModifiableClass injectableClass = getModifiableClass(classToModify.get(), classType);

                // Check the modifiable class for Crashlytics.start
                boolean hasCrashlyticsStart = injectableClass.hasMethodInvocation(OnboardingConstants.getLegacyStartMethod());
                // Both start checks run before the expression is applied, so the flag reports the
                // class as it was found, not as it is after injection.
                boolean hasInitialization =
                    hasCrashlyticsStart || injectableClass.hasMethodInvocation(OnboardingConstants.getFabricStartMethod());

                changeExpression.apply(EnvironmentFactory.createEnvironment(injectableClass));

                return Optional.of(new Onboarding(injectableClass.getCodeChange(), hasInitialization));
            }
            catch (Exception e)
            {
                DeveloperTools.logW("Crashlytics encountered a problem during generating onboarding instructions.", e);
            }
        }
        return Optional.absent();
    }

    public abstract ModifiableClass getModifiableClass(String className, ClassType classType) throws OnboardException;

    @Override
    public List<CodeChange> getCodeChangeDirections()
    {
        try
        {
            ModifiableExampleClass exampleClass = new ModifiableExampleClass(
                "Start Activity",
                OnboardingExample.ACTIVITY.get(),
                getLocationsOfCodeInjections(),
                ClassType.Activity
            );

            // The same transform used on real classes is applied to the example, so the directions
            // match the edits getCodeChanges would make.
            getChanges(_kit, _kitAccount).apply(EnvironmentFactory.createEnvironment(exampleClass));

            return Collections.singletonList(exampleClass.getCodeChange());
        }
        catch (IOException e)
        {
            // Either failure yields a single empty change under the same title, so callers always
            // get a one-element list.
            DeveloperTools.logW("Crashlytics could not parse the locations file.", null);
            return Collections.singletonList(CodeChange.createEmptyChange("Start Activity"));
        }
        catch (OnboardException e)
        {
            DeveloperTools.logW("Crashlytics could not create injections into the example document.", null);
            return Collections.singletonList(CodeChange.createEmptyChange("Start Activity"));
        }
    }

    /**
     * Parses the bundled locations text as Java properties and converts each value with
     * Integer.valueOf. A line such as start=12 becomes the entry start to 12, and a non-integer
     * value makes valueOf throw NumberFormatException.
     */
    public Map<String, Integer> getLocationsOfCodeInjections() throws IOException
    {
        Properties propertiesFromDisk = new Properties();
        propertiesFromDisk.load(new StringReader(OnboardingExample.ACTIVITY_LOCATIONS.get()));

        Map<String, Integer> locations = new HashMap<String, Integer>();

        for (Object property : propertiesFromDisk.keySet())
        {
            locations.put((String)property, Integer.valueOf((String)propertiesFromDisk.get(property)));
        }

        return locations;
    }

    public static Expression<Void> getChanges(Kit kit, Optional<KitAccount> kitAccount)
    {
        return KitClassTransformFactory.create(kit, kitAccount);
    }

    /**
     * Inner, non-static pairing of a proposed change with whether a legacy or Fabric start call
     * was already in the class before the change was applied.
     */
    public class Onboarding
    {
        CodeChange changes;

        boolean sdkAlreadyInitialized;

        public Onboarding(CodeChange changes, boolean sdkAlreadyInitialized)
        {
            this.changes = changes;
            this.sdkAlreadyInitialized = sdkAlreadyInitialized;
        }

        @Override
        public String toString()
        {
            return "Sdk Already Initialized? " + sdkAlreadyInitialized + "\nChanges:" + changes;
        }
    }
}
