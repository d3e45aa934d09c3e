package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.project.DeobfuscationManager;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Deobfuscation manager for Gradle-built projects; it provides no deobfuscation files or directories.
 */
public class AndroidGradleDeobsManager implements DeobfuscationManager {

    @Override
    public File getDeobfuscationStorageDirectory() {
        // Callers must cope with null here, since no storage directory exists for these projects.
        return null;
    }

    @Override
    public File getDeobfuscationDirectory() {
        return null;
    }

    @Override
    public List<File> getDeobfuscationFiles() throws IOException {
        return Collections.emptyList();
    }

    @Override
    public boolean hasCachedDeobfuscationFiles() {
        return false;
    }

    @Override
    public void storeDeobfuscationFile(File deobsFile, String obfuscatorId, String obfuscatorVersion) throws IOException {
    }
}
