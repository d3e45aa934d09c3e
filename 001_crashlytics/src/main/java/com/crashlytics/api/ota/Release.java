package com.crashlytics.api.ota;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Release {

  public final ReleaseSummary summary;
  public final List<String> authorizedDevices;
  public final List<Person> people;
  /**
   * The tester groups of the organization, with their access to this release.
   */
  public final List<PersonGroup> groups;
  private final String _summaryLink;

  public Release(final ReleaseSummary summary,
                 final List<String> authorizedDevices,
                 final List<Person> people,
                 final List<PersonGroup> groups,
                 final String summaryLink) {
    this.summary = summary;
    // The lists are copied, so none may be null.
    this.authorizedDevices = Collections.unmodifiableList(new ArrayList<String>(authorizedDevices));
    this.people = Collections.unmodifiableList(new ArrayList<Person>(people));
    this.groups = Collections.unmodifiableList(new ArrayList<PersonGroup>(groups));
    this._summaryLink = summaryLink;
  }

  /**
   * The web page of this release; null when the server gave none.
   */
  public String getSummaryLink() {
    return _summaryLink;
  }

  public long getPeopleCount() {
    return summary.getPeopleCount();
  }

  /**
   * Adds the people whose status is accepted to summary.testerWithInstallCount, e.g. 3 accepted +
   * 5 installed = 8. If the summary lacks that count, -1 is added.
   */
  public long getAcceptedCount() {
    long count = 0;
    for (Person person : people) {
      if (person.isStatusAccepted()) {
        count++;
      }
    }
    count += getInstalledCount();
    return count;
  }

  public long getInstalledCount() {
    return summary.testerWithInstallCount;
  }
}
