/*
 * Creates a kit account for an organization away from the Swing event thread and passes the
 * outcome to a handler. doInBackground sends the kit, user, organization, app name and package
 * name to the account API. done, which SwingWorker runs on the event dispatch thread, then calls
 * exactly one handler method, chosen by the response status or by the failure.
 */
package com.crashlytics.tools.ide.controller;

import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.KitAccount;
import com.crashlytics.api.KitAccountApi;
import com.crashlytics.api.KitAccountResponse;
import com.crashlytics.api.Organization;
import com.crashlytics.api.User;
import com.crashlytics.tools.android.onboard.Kit;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker which should:
 *
 * 1. Create a kit account for the organization given
 * 2. call the handler with the account, or report the failure to the handler if the fetch was unsuccessful.
 */
public class FetchKitAccountToken extends SwingWorker<KitAccountResponse, Void> {
    private final KitAccountFetchedHandler _callback;
    private final Organization _organization;
    private final Kit _kit;
    private final KitAccountApi _api;
    private final User _user;
    private final String _appName;
    private final String _packageName;

    public FetchKitAccountToken(User user, Organization organization, Kit kit, String appName, String packageName, KitAccountApi api, KitAccountFetchedHandler callback) {
        super();
        _user = user;
        _organization = organization;
        _kit = kit;
        _appName = appName;
        _packageName = packageName;
        _api = api;
        _callback = callback;
    }

    @Override
    protected void done() {
        try {
            // get returns the background result, or rethrows its failure wrapped in an
            // ExecutionException, which is handled below.
            final KitAccountResponse response = get();
            switch (response.getStatus()) {
                case CREATED:
                    _callback.accountFetched(response.getKitAccount().get());
                    break;

                case FAILED_EXISTED:
                    _callback.accountExisted();
                    break;

                // Any status other than CREATED or FAILED_EXISTED is reported as a failure whose
                // message carries that status.
                default:
                    _callback.accountFetchFailed(new RuntimeException("Unknown problem fetching account: "+response.getStatus()));
                    break;
            }

        } catch (InterruptedException e) {
            _callback.accountFetchFailed(e);
        } catch (ExecutionException e) {
            // Unwraps the cause so the handler sees the API's own exception, such as an
            // AuthenticationException, rather than the wrapper.
            _callback.accountFetchFailed(e.getCause());
        }
    }

    @Override
    protected KitAccountResponse doInBackground() throws AuthenticationException {
        return _api.createKitAccount(_kit, _user, _organization, _appName, _packageName);
    }

    /**
     * Called on the event dispatch thread; each completed run calls exactly one of these methods.
     */
    public interface KitAccountFetchedHandler {
        void accountFetched(KitAccount account);
        void accountFetchFailed(Throwable cause);
        void accountExisted();
    }
}
