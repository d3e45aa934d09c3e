/*
 * Immutable summary of one release build, filled from one of three JSON shapes through three
 * public constructors. All three constructors feed one private constructor. Fields a shape lacks
 * become null, and counts it lacks become -1. The constructor also derives an integer build
 * version. getPeopleCount and isAccessEnabledFromRelease derive values from the stored fields.
 */
package com.crashlytics.api.ota;

import com.crashlytics.tools.utils.NumberUtils;

import java.util.Date;

public class ReleaseSummary {

  /**
   * Marks counts the JSON shape did not carry; callers must treat -1 as "not known".
   */
  private static final int UNINITIALIZED_NUMBER = -1;

  private static final String RELEASE = "release";

  public final String externalId;
  public final String instanceIdentifier;
  public final long testerCount;
  public final long testerWithInstallCount;
  public final long openInvitationCount;
  public final Date receivedAt;
  public final Date lastActivityAt;
  public final String displayVersion;
  public final String buildVersion;
  public final int buildVersionAsInt;
  public final String accessEnabledFrom;

  public ReleaseSummary(
          String externalId, String instanceIdentifier,
          long testerCount, long openInvitationCount,
          Date receivedAt, Date lastActivityAt, String displayVersion,
          String buildVersion) {
    // List entries have no install count, so testerWithInstallCount is -1 and
    // Release.getInstalledCount would return -1 for them.
    this(externalId, instanceIdentifier,
            testerCount, UNINITIALIZED_NUMBER, openInvitationCount,
            receivedAt, lastActivityAt, displayVersion, buildVersion, null);
  }

  public ReleaseSummary(
          String instanceIdentifier, long testerCount, long testerWithInstallCount,
          long openInvitationCount, Date distributedAt,
          String displayVersion, String buildVersion) {
    // The distribution time is stored in receivedAt, and lastActivityAt stays null.
    this(null, instanceIdentifier, testerCount, testerWithInstallCount,
            openInvitationCount, distributedAt, null, displayVersion, buildVersion, null);
  }

  public ReleaseSummary(String instanceIdentifier, Date distributedAt,
                        String displayVersion, String buildVersion, String accessEnabledFrom) {
    // All three counts are -1 here, so getPeopleCount returns -2 for an access summary.
    this(null, instanceIdentifier, UNINITIALIZED_NUMBER, UNINITIALIZED_NUMBER,
            UNINITIALIZED_NUMBER, distributedAt, null, displayVersion, buildVersion, accessEnabledFrom);
  }

  private ReleaseSummary(String externalId, String instanceIdentifier,
                        long testerCount, long testerWithInstallCount,
                        long openInvitationCount, Date receivedAt, Date lastActivityAt,
                        String displayVersion, String buildVersion, String accessEnabledFrom) {
    this.externalId = externalId;
    this.instanceIdentifier = instanceIdentifier;
    this.testerCount = testerCount;
    this.testerWithInstallCount = testerWithInstallCount;
    this.openInvitationCount = openInvitationCount;
    this.receivedAt = receivedAt;
    this.lastActivityAt = lastActivityAt;
    this.displayVersion = displayVersion;
    this.buildVersion = buildVersion;
    // Derived once from buildVersion through NumberUtils.toInt, with 0 as the fallback argument.
    buildVersionAsInt = NumberUtils.toInt(buildVersion, 0);
    this.accessEnabledFrom = accessEnabledFrom;
  }

  public long getPeopleCount() {
    // Example: 5 testers and 2 open invitations give 7.
    return testerCount + openInvitationCount;
  }

  public boolean isAccessEnabledFromRelease() {
    // True only for exactly "release"; null or any other source gives false.
    return RELEASE.equals(accessEnabledFrom);
  }
}
