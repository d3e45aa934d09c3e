package com.crashlytics.api.ota;

import java.util.Date;

/**
 * Something a tester did with a build, such as installing it, and when.
 */
public class PersonEvent {

  public final String event;
  public final Date eventAt;
  public final String buildInstanceId;

  public PersonEvent(final String event, final Date eventAt, final String buildInstanceId) {
    this.event = event;
    this.eventAt = eventAt;
    this.buildInstanceId = buildInstanceId;
  }
}
