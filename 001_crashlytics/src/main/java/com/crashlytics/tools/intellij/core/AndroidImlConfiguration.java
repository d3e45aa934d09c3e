package com.crashlytics.tools.intellij.core;

/**
 * Represents the IML File's Module attributes and subcomponents that are relevant for Android ( to populate the Android
 * facet in IDEA )
 *
 */
public class AndroidImlConfiguration {
    private String _root;
    private String _manifest;
    private String _res;
    private String _assets;
    private boolean _runProguard;

    /**
     * Values are stored as given; none is checked for null or normalized.
     */
    public AndroidImlConfiguration(String root,
                                   String manifest,
                                   String res,
                                   String assets,
                                   boolean runProguard) {
        _root = root;
        _manifest = manifest;
        _res = res;
        _assets = assets;
        _runProguard = runProguard;
    }

    public String getRoot() {
        return _root;
    }

    public String getManifest() {
        return _manifest;
    }

    public String getRes() {
        return _res;
    }

    public String getAssets() {
        return _assets;
    }

    /**
     * Boxes a primitive field, so despite the Boolean type the result is never null.
     */
    public Boolean runProguardEnabled() {
        return _runProguard;
    }
}
