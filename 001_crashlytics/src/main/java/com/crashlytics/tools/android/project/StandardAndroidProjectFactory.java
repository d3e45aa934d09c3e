/*
 * Builds StandardAndroidProject instances from either a Properties map of path settings or a ready
 * AndroidProjectStructure. The Properties entry point fills in default paths relative to the
 * project root. It then hands the structure and that same Properties object to the worker method.
 * The structure-only entry point instead reads its settings from the structure's properties file.
 * The worker checks the root and res directories, parses the manifest and merges manifest values
 * with properties to derive the API key, package name, application name and beta flag.
 */
package com.crashlytics.tools.android.project;

import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Factory for creating and initializing {@link AndroidProject} instances.
 *
 */
public class StandardAndroidProjectFactory
{

    public AndroidProject create(Properties properties) throws IOException {
        // A missing projectPath key means the current working directory ".".
        File projectPath = new File(properties.getProperty("projectPath", "."));
        // Manifest, res and assets each use an explicit path when their key is present, otherwise
        // a fixed name under the project root. Example: projectPath=app alone gives
        // app/AndroidManifest.xml, app/res and app/assets.
        File manifestPath = properties.containsKey("androidManifest") ?
                new File(properties.getProperty("androidManifest")) :
                new File(projectPath, "AndroidManifest.xml");
        File resPath = properties.containsKey("androidRes") ?
                new File(properties.getProperty("androidRes")) :
                new File(projectPath, "res");
        File assetsPath = properties.containsKey("androidAssets") ?
                new File(properties.getProperty("androidAssets")) :
                new File(projectPath, "assets");
        File propertiesFile = StandardAndroidProject.getPropertiesLoc(projectPath);
        // This key only changes which properties file is recorded on the project; settings are
        // still read from the Properties passed in here, not from that file.
        if(properties.containsKey("properties")) {
            propertiesFile = new File(properties.getProperty("properties"));
        }
        AndroidProjectStructure structure = new AndroidProjectStructure(
                projectPath,
                manifestPath,
                resPath,
                assetsPath,
                StandardAndroidProject.getDataDirectory(projectPath),
                propertiesFile
        );
        // Because the caller's Properties object is forwarded, keys such as apiKey, apiSecret and
        // renamedPackage come from it rather than from the properties file on disk.
        AndroidProject project = create(structure, properties);
        return project;
    }

    /**
     * Create and initialize the standard android project instance.
     * @param structure AndroidProjectStructure
     * @return AndroidProject
     */
    public AndroidProject create(AndroidProjectStructure structure) throws IOException {
        return createTypedProject(structure, StandardAndroidProject.STANDARD_TYPE);
    }

    public AndroidProject create(AndroidProjectStructure structure, Properties properties) throws IOException {
        return createTypedProject(structure, properties, StandardAndroidProject.STANDARD_TYPE);
    }

    protected AndroidProject createTypedProject(AndroidProjectStructure structure, String projectType) throws IOException
    {
        // Try to load the properties
        Properties properties;
        // If PropertiesUtils.read throws IOException, empty Properties are used instead. The
        // project is then still built from manifest values, with a null build secret and the beta
        // flag false.
        try
        {   properties = PropertiesUtils.read(structure.getPropertyFile());
        }
        catch(IOException ex)
        {   properties = new Properties();
        }

        return createTypedProject(structure, properties, projectType);
    }

    protected StandardAndroidProject createTypedProject(AndroidProjectStructure structure, Properties properties, String projectType) throws IOException
    {
        // The project root must be an existing directory
        File projectPath = structure.getProjectRootDir();
        // Checked before the res lookup and manifest parsing, so a bad root fails with
        // IllegalArgumentException before any of that work.
        if(!projectPath.isDirectory())
        {   throw new IllegalArgumentException("Project path is not a directory: "+projectPath);
        }
        
        File manifestFile = structure.getManifestFile();
        
        // Get the paths
        File dataPath = structure.getProjectDataPath();
        File resDir = structure.getResourceDir();
        File assetsDir = structure.getAssetsDir();

        // Get the resource pieces			
        File resourceFile = StandardAndroidProject.getStringResourceLoc(resDir);

		ManifestData manifestData;
		// The manifest is read through a provider wrapping the manifest file, and resDir is passed
		// along. getStringResourceLoc above has already thrown if resDir is not a directory.
		manifestData = DefaultManifestData.createManifest(
                new ManifestFileProvider(structure.getManifestFile()), resDir);

        if(!projectPath.isDirectory())
        {   throw new IllegalArgumentException("Project path is not a directory: "+projectPath);
        }

        // Extract the api key ( Manifest value overrides properties file value )
        String apiKey = manifestData.getApiKey();
        // Example: a manifest that yields no key plus a properties entry apiKey=abc gives abc.
        if(apiKey == null) apiKey = properties.getProperty("apiKey");

        // The build secret comes only from the apiSecret property and stays null when that key is
        // absent.
        String buildSecret = properties.getProperty("apiSecret");

        // Try to get the package name from the properties,
        // otherwise use whatever is in the manifest.
        String packageName = properties.getProperty("renamedPackage");
        // Example: renamedPackage=com.example.renamed replaces the manifest package, while an
        // empty value counts as absent and falls back to the manifest.
        if(packageName == null || packageName.isEmpty())
        {   packageName = manifestData.getPackageName();
        }

        String applicationName = manifestData.getApplicationName();

        // If manifest data returns null, use the package name.
        if(applicationName == null)
        {
        	// So when renamedPackage is set and the manifest gives no application name, the
        	// renamed package also becomes the application name.
        	applicationName = packageName;
        }

        // Extract the launcher icon image
        File launcherIcon = manifestData.getLauncherIcon();
        
        // Boolean.parseBoolean returns true only for "true" in any letter case; a missing key
        // gives null, which parses to false.
        boolean betaDistributionEnabled = Boolean.parseBoolean(properties.getProperty("betaDistributionEnabled"));

        // Create the project
        return new StandardAndroidProject(
                projectPath,
                manifestFile,
                dataPath,
                structure.getPropertyFile(),
                resourceFile,
                assetsDir,
                manifestData,
                projectType,
                buildSecret,
                apiKey,
                packageName,
                applicationName,
                launcherIcon,
                betaDistributionEnabled );
    }
}
