package com.crashlytics.api;

import com.google.common.base.Optional;

/**
 * The outcome of asking the web API for a new kit account: the account when one was created.
 */
public class KitAccountResponse {

  public enum Status {
    CREATED,
    /**
     * The organization already has an account for the kit.
     */
    FAILED_EXISTED,
    FAILED
  }

  private final Status _status;
  private final Optional<KitAccount> _kitAccount;

  public KitAccountResponse(final Status status, final Optional<KitAccount> kitAccount) {
    _status = status;
    _kitAccount = kitAccount;
  }

  public Status getStatus() {
    return _status;
  }

  public Optional<KitAccount> getKitAccount() {
    return _kitAccount;
  }
}
