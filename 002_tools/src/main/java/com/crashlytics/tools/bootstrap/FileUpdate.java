/*
 * An update held in a downloaded file: pairs the file with its version string, both fixed when the
 * update is built and returned as given.
 */
package com.crashlytics.tools.bootstrap;

import java.io.File;

/**
 * An update held in a downloaded file.
 */
public class FileUpdate implements Update {
    private final File _updateFile;
    private final String _updateVersion;

    public FileUpdate(File updateFile, String updateVersion) {
        _updateFile = updateFile;
        _updateVersion = updateVersion;
    }

    public File getUpdateFile() {
        return _updateFile;
    }

    @Override
    public String getUpdateVersion() {
        return _updateVersion;
    }
}
