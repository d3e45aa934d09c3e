/*
 * Holds the six paths of a project's layout, fixed at construction, and reports which of them
 * exist on disk.
 */
package com.crashlytics.tools.android.project;

import java.io.File;
import java.io.IOException;

public class AndroidProjectStructure {
	/**
	 * Labels returned by existsString and shown in toString.
	 */
	public static String EXISTS = "Exists";
	public static String DOES_NOT_EXIST = "Doesn't Exist";

	private final File _projectRootDir;
	private final File _manifestFile;
	private final File _resDir;
	private final File _assetsDir;
	private final File _dataPath;
  private final File _propertyFile;

	public AndroidProjectStructure(File projectRootDir, File manifestFile, File resDir, File assetsDir, File dataPath, File propertyFile) {
		super();
		_projectRootDir = projectRootDir;
		_manifestFile = manifestFile;
		_resDir = resDir;
		_assetsDir = assetsDir;
		_dataPath = dataPath;
    _propertyFile = propertyFile;
	}

	public File getManifestFile() {
		return _manifestFile;
	}

	public File getProjectRootDir() {
		return _projectRootDir;
	}

	public File getResourceDir() {
		return _resDir;
	}
	
	public File getAssetsDir() {
	  return _assetsDir;
	}

	/**
	 * Checks only the root, manifest and res paths, so a missing assets directory, data path or
	 * property file still counts as complete.
	 */
	public boolean allExists() {
		return (_projectRootDir.exists() && _manifestFile.exists() && _resDir
				.exists());
	}

	@Override
	public String toString() {
		// Lists five paths, each followed by "Exists" or "Doesn't Exist". The property file is not
		// included.
		return String
				.format("Root: %s (%s), Manifest: %s (%s), Res: %s (%s), Assets: %s (%s), Data: %s (%s)",
						_projectRootDir, existsString(_projectRootDir.exists()),
				    _manifestFile, existsString(_manifestFile.
						exists()), _resDir, existsString(_resDir.
						exists()), _assetsDir, existsString(_assetsDir.exists()),
            _dataPath, existsString(_dataPath.exists()));
	}
	
	public String existsString(boolean exists) {
		return (exists) ? EXISTS : DOES_NOT_EXIST;
	}

	/**
	 * Returns the stored data path without touching the disk.
	 */
	public File getProjectDataPath() throws IOException {
		return _dataPath;
	}

  public File getPropertyFile() {
    return _propertyFile;
  }

}
