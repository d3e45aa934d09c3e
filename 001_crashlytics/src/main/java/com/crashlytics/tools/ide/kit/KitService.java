package com.crashlytics.tools.ide.kit;

import com.crashlytics.api.KitDetail;
import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Optional;

import java.util.List;

/**
 * Backend-facing kit metadata. Both calls return absent rather than throwing when the data cannot
 * be obtained.
 */
public interface KitService {

    /**
     * Get the latest version of a particular kit.
     *
     * @param kit
     *            The Kit to fetch metadata for.
     * @return Optional of the {@link com.crashlytics.api.KitDetail} object for a particular kit
     */
    public Optional<KitDetail> getLatestDetails(Kit kit);

    /**
     * Get the currently-available kits from the service
     *
     * @param allKits List of Kits which are enabled and should be searched
     * @return Optional of the list of kits which have details available.
     */
    public Optional<List<Kit>> getAvailableKits(List<Kit> allKits);

}
