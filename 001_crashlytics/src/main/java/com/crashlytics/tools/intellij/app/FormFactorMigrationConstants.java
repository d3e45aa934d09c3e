/*
 * Holds the preferences store name and key that the migration check and update workers share, so
 * both read and write the same flag.
 */
package com.crashlytics.tools.intellij.app;

public final class FormFactorMigrationConstants {

    private FormFactorMigrationConstants() {
        // Non-instantiable
    }

    public static final String FORM_FACTOR_MIGRATION_PREFS_NAME =
            "form-factor-migration";

    public static final String ACCEPTED_MIGRATION_DIALOG_PREF_KEY =
            "accepted-migration-dialog";
}
