/*
 * Finds which of the given kits installed in a project have a newer release, and returns each with
 * that release identifier. Latest identifiers come from KitService and are cached per kit for the
 * life of the checker. Repeated checks, even across projects, therefore reach the service once per
 * kit whose lookup succeeded.
 */
package com.crashlytics.tools.ide.kit;

import com.crashlytics.api.KitDetail;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectUpdateChecker {

    private final KitService _kitService;
    /**
     * Holds only successful lookups; a failed lookup caches nothing and is retried on the next
     * call. Entries are never cleared.
     */
    private final Map<Kit, String> _latestVersions;
    private final List<Kit> _allKits;

    /**
     * Standard constructor
     *
     * @param kitService Service to fetch dynamic kit meta data from
     * @param allKits Kits to check for updates
     */
    public ProjectUpdateChecker(KitService kitService, List<Kit> allKits) {
        _kitService = kitService;
        _allKits = allKits;
        _latestVersions = new HashMap<Kit, String>();
    }

    /**
     * Fetch the kits installed in a project which have an update available
     *
     * @param project Project in question
     * @return List of kits which have an update, and their update versions
     *
     */
    public List<Pair<Kit, String>> fetchKitsNeedingUpdate(IdeProject project) {
        List<Pair<Kit, String>> kitsNeedingUpdate = Lists.newArrayList();

        // Only kits the project reports as installed are checked, which fetchNewerVersion relies
        // on.
        for (Kit kit : _allKits) {
            if (project.hasKit(kit)) {
                Optional<String> newerVersion = fetchNewerVersion(project, kit);
                if (newerVersion.isPresent()) {
                    kitsNeedingUpdate.add(new Pair<Kit, String>(kit, newerVersion.get()));
                }
            }
        }

        return kitsNeedingUpdate;
    }

    private Optional<String> fetchNewerVersion(IdeProject project, Kit kit) {
        Optional<String> latestVersion = getLatestVersion(kit);
        // Calls get without checking, so it depends on installedKitVersion being present for every
        // kit that passed hasKit.
        String currentVersion = project.installedKitVersion(kit).get();
        // An update is needed only when a latest version is known and the comparator ranks the
        // installed one strictly lower; a result of zero or above, or an absent latest version,
        // yields absent.
        final boolean needsUpdate = latestVersion.isPresent()
                && Kit.COMPARATOR.compare(currentVersion, latestVersion.get()) < 0;
        DeveloperTools.logD("Comparing: " + kit.getPackageName() + " for " + project.getName()
                + " " + needsUpdate + " (" + latestVersion + " vs " + currentVersion + ")");

        return needsUpdate ? latestVersion : Optional.<String>absent();
    }

    private Optional<String> getLatestVersion(Kit kit) {
        final String cachedVersion = _latestVersions.get(kit);
        if (cachedVersion != null) {
            return Optional.of(cachedVersion);
        }

        Optional<KitDetail> backendDetails = _kitService.getLatestDetails(kit);
        if (backendDetails.isPresent()) {
          _latestVersions.put(kit, backendDetails.get().latestReleaseIdentifier);
          return Optional.of(backendDetails.get().latestReleaseIdentifier);
        } else {
            return Optional.absent();
        }
    }

}
