package com.crashlytics.tools.ide.app.ota;

import com.crashlytics.api.AppRelease;

/*
 * Holds the success or failure of an upload distribution operation together with the resulting AppRelease.
 */
public class UploadDistributionResult {
    /**
     * Public final fields, so a result cannot change after construction and callers read them
     * directly.
     */
    public final boolean _success;
    public final AppRelease _appRelease;
    
    /*
     * @param success true if the operation succeeded, false otherwise
     * @param appRelease the AppRelease resulting from the operation
     */
    public UploadDistributionResult(boolean success, AppRelease appRelease) {
        _success = success;
        _appRelease = appRelease;
    }
}
