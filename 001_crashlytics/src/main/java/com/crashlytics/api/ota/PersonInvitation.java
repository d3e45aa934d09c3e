package com.crashlytics.api.ota;

import java.util.Date;

/**
 * A tester's invitation: its id, status and when that status last changed.
 */
public class PersonInvitation {

  public final long id;
  public final String status;
  public final Date modifiedAt;

  public PersonInvitation(final long id, final String status, final Date modifiedAt) {
    this.id = id;
    this.status = status;
    this.modifiedAt = modifiedAt;
  }
}
