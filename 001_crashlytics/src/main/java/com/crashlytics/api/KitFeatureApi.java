package com.crashlytics.api;

import com.google.common.base.Optional;

import java.io.IOException;

/**
 * The feature tutorials of one version of a kit, by the kit's service id.
 */
public interface KitFeatureApi {
  /**
   * Absent means no feature data was returned for this kit.
   */
  Optional<KitFeaturesDetail> getAvailableFeaturesForKit(String kitServiceId, String version) throws IOException;
}
