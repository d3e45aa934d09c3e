/*
 * Looks up a kit's feature details as an Optional; lookups may throw IOException.
 */
package com.crashlytics.api;

import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Optional;

import java.io.IOException;

public interface FeatureApi {
    Optional<KitFeaturesDetail> getAvailableFeaturesForKit(Kit kit) throws IOException;
}
