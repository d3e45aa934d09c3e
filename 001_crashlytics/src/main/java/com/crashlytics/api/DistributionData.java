package com.crashlytics.api;

import java.io.File;

/**
 * The build file of a distribution and when it was built, in epoch seconds.
 */
public class DistributionData {

  public final File distributionFile;
  public final long builtAtSeconds;

  public DistributionData(final File distributionFile, final long builtAtSeconds) {
    this.distributionFile = distributionFile;
    this.builtAtSeconds = builtAtSeconds;
  }
}
