/*
 * Holds the resolved paths, manifest data and settings of one Android project as a value whose
 * fields, except hasVerified, are fixed at construction, plus static helpers that derive its
 * standard file locations. The factory computes every constructor argument up front. Both
 * getDataDirectory and createDataDir pass the data path to FileUtils.verifyDirectory. The first
 * does so once per instance, tracked by hasVerified, and swallows failures. The second runs on
 * every call and lets IOException reach the caller.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Standard AndroidProject implementation
 *
 */
public class StandardAndroidProject implements AndroidProject
{
    /**
     * Tag that the factory's create overloads pass as projectType, so getProjectType returns it
     * for projects built through them.
     */
    public static final String STANDARD_TYPE = "STANDARD_PROJECT";

    ///////////////////////////////////////////////////////////////////////////
    // Static Methods
    ///////////////////////////////////////////////////////////////////////////

    public static File getPropertiesLoc(File projLoc)
    {
        // Example: for a project root of /work/app this returns the fixed properties file name
        // directly under /work/app; nothing here checks that the file exists.
        return new File(projLoc, "crashlytics.properties");
    }

    public static File getDataDirectory(File projectRootDirectory)
    {
        // Each project's data directory sits under one shared root and is named by
        // FileUtils.getIdentifier of the project root, so projects stay apart as long as their
        // identifiers differ.
        return new File(DeveloperTools.CRASHLYTICS_PROJECTS_ROOT, FileUtils.getIdentifier(projectRootDirectory));
    }

    public static File getStringResourceLoc(File projectResDirectory)
    {
        // Only the res directory itself is checked; a missing or non-directory path throws
        // IllegalArgumentException. Neither res/values nor the XML file is checked, so the
        // returned path may not exist yet. Example: res maps to res/values plus the fixed file
        // name.
        if(!projectResDirectory.isDirectory())
        {   throw new IllegalArgumentException("Invalid resource path: "+projectResDirectory.getAbsolutePath());
        }

        // The string resource lives in res/values
        File valuesPath = new File(projectResDirectory, "values");

        File resourceFile = new File(valuesPath,"com_crashlytics_export_strings.xml");
        return resourceFile;
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////

    private final File _dataPath;
    private final File _manifestFile;
    private final ManifestData _manifestData;
    private final File _rootPath,_propertyFilePath;
    private final File _resourceFile,_assetsDir;
    private final String _projectType,_buildSecret;
    /**
     * Set by the first getDataDirectory call whether or not verification succeeded; nothing clears
     * it afterwards.
     */
    private boolean hasVerified = false;
    private final String _apiKey;
    private final String _packageName;
    private final String _applicationName;
    private final File _launcherIcon;
    private final boolean _betaDistributionEnabled;

    public StandardAndroidProject( File projectPath, File manifestFile, File projectDataPath, File propertyFilePath, File resourceFile, File assetsDir,
                         ManifestData manifestData, String projectType, String buildSecret,
                         String apiKey, String packageName, String applicationName,
                         File launcherIcon, boolean betaDistributionEnabled )
    {
        _manifestFile = manifestFile;
        _manifestData = manifestData;
        _dataPath = projectDataPath;
        _rootPath = projectPath;
        _propertyFilePath = propertyFilePath;
        _resourceFile = resourceFile;
        _assetsDir = assetsDir;
        _projectType = projectType;
        _buildSecret = buildSecret;
        _apiKey = apiKey;
        _packageName = packageName;
        _applicationName = applicationName;
        _launcherIcon = launcherIcon;
        _betaDistributionEnabled = betaDistributionEnabled;
    }

    /**
     * Unlike getDataDirectory, this verifies on every call and lets IOException escape. It is
     * synchronized on the instance, so concurrent callers run one at a time.
     */
    protected synchronized void createDataDir() throws IOException
    {   FileUtils.verifyDirectory(_dataPath);
    }

    @Override
    public boolean isBetaDistributionEnabled()
    {
        return _betaDistributionEnabled;
    }

    @Override
    public File getManifestFile()
    {
        return _manifestFile;
    }

    @Override
    public ManifestData getManifestData() {
        return _manifestData;
    }

    @Override
    public File getLauncherIcon()
    {
        // Asks the manifest data at call time, whereas getIcon returns the launcher icon value the
        // factory captured at construction.
        return _manifestData.getLauncherIcon();
    }

    @Override
    public File getDataDirectory()
    {   
        // This method calls verify and then flips the hasVerified bit,
        // so the directory is only verified on the first call.
        // A failed verification is ignored.
        if(!hasVerified)
        {   try
            {    
                FileUtils.verifyDirectory(_dataPath); 
            }
            catch(IOException ioe)
            {
            }
            
            hasVerified = true;
        }
        return _dataPath;
    }

    @Override
    public File getResourceFile() {
        return _resourceFile;
    }

    @Override
    public File getRootPath()
    {   return _rootPath;
    }

    @Override
    public File getAssetsDir()
    {
        return _assetsDir;
    }

    @Override
    public String getApiKey() {
        return _apiKey;
    }

    @Override
    public File getPropertiesPath()
    {   return _propertyFilePath;
    }

    @Override
    public String getProjectType()
    {   return _projectType;
    }

    @Override
    public String getBuildSecret()
    {   return _buildSecret;
    }

    @Override
    public String getPackageName() {
        return _packageName;
    }

    @Override
    public String getApplicationName() {
        return _applicationName;
    }

    @Override
    public File getIcon() {
        // Value taken once from manifestData.getLauncherIcon() by the factory and stored as given.
        return _launcherIcon;
    }

    @Override
    public String toString() {
        // Prints the stored fields and the hasVerified flag; manifestData and applicationName are
        // not included.
        final StringBuilder sb = new StringBuilder("StandardAndroidProject{");
        sb.append("dataPath=").append(_dataPath);
        sb.append(", manifestFile=").append(_manifestFile);
        sb.append(", rootPath=").append(_rootPath);
        sb.append(", propertyFilePath=").append(_propertyFilePath);
        sb.append(", resourceFile=").append(_resourceFile);
        sb.append(", assetsDir=").append(_assetsDir);
        sb.append(", projectType='").append(_projectType).append('\'');
        sb.append(", buildSecret='").append(_buildSecret).append('\'');
        sb.append(", hasVerified=").append(hasVerified);
        sb.append(", apiKey='").append(_apiKey).append('\'');
        sb.append(", packageName='").append(_packageName).append('\'');
        sb.append(", launcherIcon=").append(_launcherIcon);
        sb.append(", betaDistributionEnabled=").append(_betaDistributionEnabled);
        sb.append('}');
        return sb.toString();
    }
}
