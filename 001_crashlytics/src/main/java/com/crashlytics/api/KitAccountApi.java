package com.crashlytics.api;

import com.crashlytics.tools.android.onboard.Kit;

/**
 * Provisions a kit account (the kit's keys) for an organization's app.
 */
public interface KitAccountApi {
  KitAccountResponse createKitAccount(Kit kit, User user, Organization organization, String appName,
                                      String packageName) throws AuthenticationException;
}
