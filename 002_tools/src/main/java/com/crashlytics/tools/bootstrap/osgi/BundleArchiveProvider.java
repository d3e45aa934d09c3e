package com.crashlytics.tools.bootstrap.osgi;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives the archive of the default bundles: a zip of bundle jars beside exportedPackages.txt.
 */
public interface BundleArchiveProvider {
    /**
     * Each call opens a new stream, which the caller closes.
     */
    public InputStream getBundleArchive() throws IOException;
}
