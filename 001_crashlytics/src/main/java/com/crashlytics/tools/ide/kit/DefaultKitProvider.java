package com.crashlytics.tools.ide.kit;

import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Kit lists come from the KitService, restricted to the enabled kits given at construction.
 */
public class DefaultKitProvider implements KitProvider {

    private final KitService _kitService;
    private final List<Kit> _enabledKits;
    /**
     * A single thread runs fetches one at a time, in the order they were submitted.
     */
    private final ExecutorService _singleThreadService = Executors.newSingleThreadExecutor();

    /**
     * Standard constructor
     *
     * @param kitService Service to fetch dynamic kit meta data from
     * @param enabledKits Kits which are looked up in the service.
     */
    public DefaultKitProvider(KitService kitService, List<Kit> enabledKits) {
        _kitService = kitService;
        _enabledKits = enabledKits;
    }

    @Override
    public Future<List<Kit>> fetchAvailableKits() {
        return _singleThreadService.submit(new Callable<List<Kit>>() {
            @Override
            public List<Kit> call() throws Exception {
                return getAvailableKits();
            }
        });
    }

    @Override
    public Optional<Kit> getKit(final String packageName) {
        return Iterables.tryFind(OnboardingConstants.DEFAULT_KITS, new Predicate<Kit>() {
            @Override
            public boolean apply(Kit kit) {
                // packageName must not be null. The search covers
                // OnboardingConstants.DEFAULT_KITS, not _enabledKits.
                return packageName.equals(kit.getPackageName());
            }
        });
    }

    @Override
    public List<Kit> getEnabledKits() {
        // Returns the list given to the constructor as is.
        return _enabledKits;
    }

    /**
     * Fetch the enabled kits which are available from the KitService.
     * If the KitService has none available, this returns an empty list.

     * @return kits list
     */
    private List<Kit> getAvailableKits() {
        // Absent from the service becomes an empty list, so the future never yields null.
        return _kitService.getAvailableKits(_enabledKits).or(Lists.newArrayList());
    }

}
