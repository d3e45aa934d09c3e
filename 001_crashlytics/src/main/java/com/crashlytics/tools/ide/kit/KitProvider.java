package com.crashlytics.tools.ide.kit;

import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Optional;

import java.util.List;
import java.util.concurrent.Future;

/**
 * Source of kit definitions. Available kits are fetched asynchronously, and enabled kits are the
 * fixed set available kits are drawn from.
 */
public interface KitProvider {

    /**
     * Fetch the kits which are available

     * @return future for kits list
     */
    public Future<List<Kit>> fetchAvailableKits();

    /**
     * For a kit packagename, return the full Kit object.
     *
     * @param packageName
     * @return Optional of a Kit.
     */
    public Optional<Kit> getKit(String packageName);

    /**
     * Return enabled kits.
     *
     * @return List of kits enabled/allowed for fetching in this provider.
     */
    public List<Kit> getEnabledKits();

}
