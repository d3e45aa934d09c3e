/*
 * Maps a kit's status to the action offered for it.
 */
package com.crashlytics.tools.ide.app;

import com.google.common.base.Optional;

public enum KitAction {
    INSTALL,
    CONFIGURE,
    VALIDATE, UPDATE, UPGRADE;

    /**
     * DETECTING yields absent, meaning no action yet. Any status not listed throws
     * UnsupportedOperationException, and a null status throws NullPointerException from the
     * switch.
     */
    public static Optional<KitAction> get(final KitStatus status) {
        switch (status) {
            case NEW:
                return Optional.of(INSTALL);
            case UPDATE:
                return Optional.of(UPDATE);
            case REQUIRES_UPGRADE:
                return Optional.of(UPGRADE);
            case INSTALLED:
                return Optional.of(CONFIGURE);
            case PENDING:
                return Optional.of(VALIDATE);
            case DETECTING:
                return Optional.absent();
            default:
                throw new UnsupportedOperationException("No ActionListener available for status " + status);
        }
    }
}
