/*
 * Keeps the enabled kits in memory and lazily fetches, then caches, the kits the KitService
 * reports as available for them. Every read and reset of that cache runs as a task on one daemon
 * thread, so fetchAvailableKits returns a Future and a reset queued by enableKits runs after any
 * fetch already queued. getKit searches only the two fixed kit lists.
 */
package com.crashlytics.tools.ide.kit;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A {@link com.crashlytics.tools.ide.kit.KitProvider} that caches all data in memory:
 * <ul>
 *     <li>available kits</li>
 *     <li>enabled kits</li>
 * </ul>
 *
 * Enabled kits are never flushed from memory; the cached available kits are only dropped when
 * new kits are enabled. Code using this provider should replace it as required.
 */
public class InMemoryCachingProvider implements KitProvider {

    //all access to the available kits cache runs on this single thread
    private final ExecutorService _singleThreadService = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setDaemon(true).build());
    private final KitService _kitService;
    /**
     * A copy-on-write list lets getEnabledKits hand out the live list while enableKits appends to
     * it.
     */
    private final CopyOnWriteArrayList<Kit> _enabledKits;
    /**
     * Read and written only by tasks on the single thread; null means not fetched yet or cleared.
     */
    private List<Kit> _availableKits;

    public InMemoryCachingProvider(KitService kitService, List<Kit> enabledKits) {
        _kitService = kitService;
        _enabledKits = new CopyOnWriteArrayList<Kit>(enabledKits);
    }

    @Override
    public Future<List<Kit>> fetchAvailableKits() {
        return _singleThreadService.submit(new Callable<List<Kit>>() {
            @Override public List<Kit> call() throws Exception {
                return getAvailableKits();
            }
        });
    }

    @Override
    public Optional<Kit> getKit(final String packageName) {
        // Returns the first match across both lists, or absent when none has this package name.
        Iterable<Kit> kits = Iterables.concat(OnboardingConstants.DEFAULT_KITS, OnboardingConstants.BETA_KITS);
        return Iterables.tryFind(kits, new Predicate<Kit>() {
            @Override public boolean apply(Kit kit) {
                return packageName.equals(kit.getPackageName());
            }
        });
    }

    public void enableKits(List<Kit> kits) {
        for(Kit kit: kits) {
            DeveloperTools.logD("Enabled kit: " + kit.getPrettyName());
        }
        // Logging above covers every kit passed, but this adds only new ones: enabling [A, B] with
        // A already enabled returns 1 and clears the cache, while enabling just A returns 0 and
        // keeps it.
        final int kitsAdded = _enabledKits.addAllAbsent(kits);
        if(kitsAdded > 0) {
            clearAvailableKitsCache();
        }
    }

    @Override
    public List<Kit> getEnabledKits() {
        return _enabledKits;
    }

    private void clearAvailableKitsCache() {
        _singleThreadService.submit(new Runnable() {
            @Override public void run() {
                _availableKits = null;
            }
        });
    }

    private List<Kit> getAvailableKits() {
        if(_availableKits != null) {
            return _availableKits;
        }
        // When the service returns absent, the enabled kits are returned uncached, so the next
        // fetch asks the service again.
        return cache(_kitService.getAvailableKits(_enabledKits)).or(_enabledKits);
    }

    private Optional<List<Kit>> cache(Optional<List<Kit>> kits) {
        if(kits.isPresent()) {
            _availableKits = kits.get();
        }
        return kits;
    }
}
