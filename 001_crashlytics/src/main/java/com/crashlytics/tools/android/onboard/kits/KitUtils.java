package com.crashlytics.tools.android.onboard.kits;

import com.crashlytics.tools.android.onboard.BuildProperty;
import com.crashlytics.tools.android.onboard.FabricKitInitialization;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.KitGroup;
import com.crashlytics.tools.android.onboard.KitInitialization;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Expands a kit into the kits of its group, and collects what those kits need.
 */
public class KitUtils
{
    /**
     * The group's kits that are onboarded with it, or the kit alone when it has no group.
     */
    public static List<Kit> getOnboardableKitsFromKitGroup(Kit kit)
    {
        Optional<KitGroup> group = kit.getKitGroup();
        return group.isPresent() ? ImmutableList.copyOf(group.get().onboardableKits()) : ImmutableList.of(kit);
    }

    /**
     * All of the group's kits, or the kit alone when it has no group.
     */
    public static List<Kit> getKitsFromKitGroup(Kit kit)
    {
        Optional<KitGroup> group = kit.getKitGroup();
        return group.isPresent() ? ImmutableList.copyOf(group.get().kits()) : ImmutableList.of(kit);
    }

    public static Iterable<BuildProperty> collectBuildProperties(Iterable<Kit> kits)
    {
        Set<BuildProperty> properties = new LinkedHashSet<BuildProperty>();
        for (Kit kit : kits)
        {
            properties.addAll(kit.getBuildProperties());
        }
        return properties;
    }

    /**
     * The imports the start code of the kit (and its group) needs. With kits the start goes through
     * Fabric and each kit's class; without, through the legacy Crashlytics class.
     */
    public static Set<String> importsForKits(Kit kit, boolean hasKitsEnabled)
    {
        Set<String> imports = Sets.newLinkedHashSet();
        if (!hasKitsEnabled)
        {
            imports.add(OnboardingConstants.getLegacyStartMethod().fullyQualifiedClass);
            return imports;
        }
        for (Kit onboardableKit : getOnboardableKitsFromKitGroup(kit))
        {
            Optional<FabricKitInitialization> fabricInitialization = onboardableKit.getFabricKitInitialization();
            if (fabricInitialization.isPresent())
            {
                imports.add(OnboardingConstants.getFabricStartMethod().fullyQualifiedClass);
                imports.add(fabricInitialization.get().getKitClass().getFullyQualifiedName());
            }
            Optional<KitInitialization> initialization = onboardableKit.getKitInitialization();
            if (initialization.isPresent())
            {
                imports.add(initialization.get().getKitClass().getFullyQualifiedName());
            }
        }
        return imports;
    }
}
