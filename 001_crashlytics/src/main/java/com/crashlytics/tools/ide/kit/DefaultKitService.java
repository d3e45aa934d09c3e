/*
 * Looks up kit metadata through KitApi: the latest detail for a single kit, and the subset of
 * given kits that the backend reports as available, each cloned with its detail. IOExceptions are
 * logged and turned into absent results, while other exceptions pass through.
 */
package com.crashlytics.tools.ide.kit;

import com.crashlytics.api.KitApi;
import com.crashlytics.api.KitDetail;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultKitService implements KitService {

    private final KitApi _kitApi;

    /**
     * Standard constructor
     *
     * @param kitApi Backend to fetch kit meta data from.
     */
    public DefaultKitService(KitApi kitApi) {
        _kitApi = kitApi;
    }

    @Override
    public Optional<KitDetail> getLatestDetails(Kit kit) {
        try {
            return _kitApi.getKitDetail(kit.getPackageName());
        } catch (IOException e) {
            // On IOException both an error and an info line are logged, and the method falls
            // through to return absent.
            DeveloperTools.logE("Crashlytics was unable to connect to the kit service.", e);
            DeveloperTools.logI("Crashlytics was unable to get the latest release identifier from Kit Service for " + kit.getPackageName());
        }
        return Optional.absent();
    }

    /**
     * Fetch the kits available from kit service. If kit service is not available this will log, and
     * return absent.
     *
     * @return Optional list of kits available.
     */
    @Override
    public Optional<List<Kit>> getAvailableKits(List<Kit> allKits) {
        List<Kit> availableKits = new ArrayList<Kit>();
        try {
            Optional<KitDetail[]> availableKitDetails = _kitApi.getAvailableKits();
            if (availableKitDetails.isPresent()) {
                // Indexes kits by package name so each backend detail can be matched by its
                // identifier; if two kits share a package name, the later one wins.
                Map<String, Kit> allKitsMap = new HashMap<String, Kit>();
                for (Kit kit : allKits) {
                    allKitsMap.put(kit.getPackageName(), kit);
                }
                // The result follows the backend's order, and details with no matching kit are
                // dropped. For example, kits a and b with details b and c give one clone of b.
                for (KitDetail kitDetail : availableKitDetails.get()) {
                    Kit kit = allKitsMap.get(kitDetail.identifier);
                    if (kit != null) {
                        availableKits.add(Kit.cloneWithDetails(kit, kitDetail));
                    }
                }

            }
        } catch (IOException e) {
            DeveloperTools.logE("Crashlytics was unable to connect to the kit service.", e);
        }
        // An empty result, whether from an IOException, an absent response or no matches, is
        // reported as absent, so callers never see a present empty list.
        if (availableKits.isEmpty()) {
            DeveloperTools.logI("Crashlytics was unable to get available kits from kit service.");
            return Optional.absent();
        }
        return Optional.of(availableKits);
    }
}
