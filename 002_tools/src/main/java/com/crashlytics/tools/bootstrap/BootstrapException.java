/*
 * Checked exception the bootstrap code throws when loading, unloading or updating components
 * fails.
 */
package com.crashlytics.tools.bootstrap;

public class BootstrapException extends Exception {
    public BootstrapException(String message) {
        super(message);
    }

    public BootstrapException(String message, Throwable cause) {
        super(message, cause);
    }
}
