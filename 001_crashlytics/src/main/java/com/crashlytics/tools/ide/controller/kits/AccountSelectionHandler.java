package com.crashlytics.tools.ide.controller.kits;

import com.crashlytics.api.KitAccount;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.PageTransitionHandler;
import com.google.common.base.Optional;

/**
 * Callback that ends account selection. An absent kitAccount means no account was chosen, and
 * InstallKitIntent still moves on to onboarding with it.
 */
public interface AccountSelectionHandler {

    /**
     * Account has been selected.
     * 
     * @param sourcePage
     *            The {@link AppPage} that this intent was requested from
     * @param kitAccount
     *      The KitAccount which the user selected, if any.
     */
    public void accountSelected(AppPage sourcePage, PageTransitionHandler pageHandler,
            Optional<KitAccount> kitAccount);

}
