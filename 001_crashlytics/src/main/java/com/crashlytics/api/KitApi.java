package com.crashlytics.api;

import com.google.common.base.Optional;

import java.io.IOException;

/**
 * The kit service: what kits there are, and their latest details.
 */
public interface KitApi {

  /**
   * Absent when the service does not know the kit.
   */
  Optional<KitDetail> getKitDetail(String packageName) throws IOException;

  /**
   * Absent when the service gave no list.
   */
  Optional<KitDetail[]> getAvailableKits() throws IOException;
}
