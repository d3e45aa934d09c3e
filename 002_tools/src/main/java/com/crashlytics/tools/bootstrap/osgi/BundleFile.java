package com.crashlytics.tools.bootstrap.osgi;

import org.osgi.framework.Version;

/**
 * Names of bundle files, which are &lt;bundleId&gt;_&lt;version&gt;.zip (or .jar).
 */
public class BundleFile {
    /**
     * E.g. "com.example.core_1.2.3.zip" gives 1.2.3.
     */
    public static Version getVersionFromFilename(String filename) {
        return Version.parseVersion(filename.substring(filename.indexOf('_') + 1, filename.lastIndexOf('.')));
    }
}
