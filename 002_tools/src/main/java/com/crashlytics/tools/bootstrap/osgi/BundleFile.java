/*
 * Reads a bundle's version from its file name: the text after an underscore and before the last
 * dot, parsed as an OSGi version.
 */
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
        int end = filename.lastIndexOf('.');
        int i = filename.indexOf('_');
        while (true) {
            int next = filename.indexOf('_', i + 1);
            // A failed parse moves on to the next underscore: "my_bundle_1.0.zip" tries
            // "bundle_1.0", fails, then parses "1.0"; at the last underscore the parse may throw.
            if (next < 0 || next >= end) {
                return Version.parseVersion(filename.substring(i + 1, end));
            }
            try {
                return Version.parseVersion(filename.substring(i + 1, end));
            } catch (IllegalArgumentException e) {
                i = next;
            }
        }
    }
}
