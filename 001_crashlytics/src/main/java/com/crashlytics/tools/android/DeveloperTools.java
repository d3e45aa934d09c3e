/*
 * Command-line entry point for the Android build tool. It parses GNU-style options with Commons
 * CLI, lays them over an optional properties file, and runs the requested build steps against an
 * AndroidProject in a fixed order. main and the public processArgs differ only in which log4j
 * configuration resource they load. Both first route the shared static logger to log4j, then
 * install a RestfulWebApi as the shared web API before processProperties uses it. All state is
 * static: the data directory created during class initialization, the current Logger, the shared
 * WebApi and the project factory. Log calls go through the Logger interface, whose three
 * implementations here write to the standard streams, write to log4j, or fan out to several
 * loggers.
 */
package com.crashlytics.tools.android;

import com.crashlytics.api.RestfulWebApi;
import com.crashlytics.api.WebApi;
import com.crashlytics.tools.android.onboard.AndroidOnboarder;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.FileAndroidOnboarder;
import com.crashlytics.tools.android.onboard.FileCode;
import com.crashlytics.tools.android.project.AndroidBuildHandler;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.DataDirDeobsManager;
import com.crashlytics.tools.android.project.DefaultAndroidBuildHandler;
import com.crashlytics.tools.android.project.DeobfuscationManager;
import com.crashlytics.tools.android.project.DeobsUploader;
import com.crashlytics.tools.android.project.DistributionUploader;
import com.crashlytics.tools.android.project.ResourceUpdateData;
import com.crashlytics.tools.android.project.StandardAndroidProjectFactory;
import com.crashlytics.tools.android.project.XmlBuildIdManager;
import com.crashlytics.tools.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.PropertyConfigurator;

public class DeveloperTools {

    /**
     * Unchecked exception for failures the tool has already logged. processArgs rethrows it
     * unchanged instead of printing usage and exiting, so a caller that embeds the tool sees the
     * failure.
     */
    public static class PluginException extends RuntimeException {

        public PluginException(String s) {
            super(s);
        }

        public PluginException(String s, Exception parent) {
            super(s, parent);
        }
    }

    public static final String CRASHLYTICS_JAR = "crashlytics.jar";

    /**
     * Resolved from os.name and user.home when the class initializes. The static block below
     * relies on this field already being set, which holds because static initializers run in
     * source order.
     */
    public static final File CRASHLYTICS_DATA_ROOT = getAppDataFolder();

    public static final String DEVELOPER_TOOLS_ROOT = "com.crashlytics.tools";

    /**
     * Subdirectory of the data root. processArgs passes it to configureCrashlyticsLogger, so the
     * log path becomes <data root>/com.crashlytics.tools/crashlytics.log; nothing in this class
     * creates this subdirectory.
     */
    public static final File CRASHLYTICS_PROJECTS_ROOT = new File(CRASHLYTICS_DATA_ROOT, DEVELOPER_TOOLS_ROOT);

    /**
     * Appended after "Crashlytics " in warnings and after "halted compilation because it " in
     * exceptions.
     */
    private static final String CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON = "had a problem uploading the deobs file. Please check network connectivity and try again.";

    private static final String CRASHLYTICS_FAILED_DIST_UPLOAD_REASON = "had a problem uploading the distribution. Please check network connectivity and try again.";

    /**
     * Classpath resource names for the log4j configuration: processArgs(String[]) loads the
     * standard one and main loads the command-line one.
     */
    public static final String STANDARD_LOGGER = "log4j.standard.properties";

    public static final String COMMAND_LINE_LOGGER = "log4j.commandline.properties";

    static {
        // A regular file at the data path is rejected. Otherwise the directory must already exist
        // or be created by mkdir, which makes only the last path level, so its parent must already
        // exist. Either failure throws during class initialization, which leaves the class
        // unusable.
        if (CRASHLYTICS_DATA_ROOT.isFile()) {
            throw new RuntimeException("Crashlytics data directory at "
                + CRASHLYTICS_DATA_ROOT.getAbsolutePath()
                + " is not a directory");
        } else if (!(CRASHLYTICS_DATA_ROOT.exists() || CRASHLYTICS_DATA_ROOT.mkdir())) {
            throw new RuntimeException("Crashlytics data directory at "
                + CRASHLYTICS_DATA_ROOT.getAbsolutePath()
                + " could not be created.");
        }
        // Default logger until setLogger replaces it. The field declaration below has no
        // initializer, so it does not overwrite this assignment.
        customLogger = new StdOutLogger();
    }

    private static Logger customLogger;

    private static final StandardAndroidProjectFactory PROJECT_FACTORY = new StandardAndroidProjectFactory();

    /**
     * Any os.name containing MAC after upper-casing selects Library/Caches/com.crashlytics under
     * the home directory; every other system gets the hidden .crashlytics folder there. Example:
     * "Mac OS X" becomes "MAC OS X", so the caches path is used.
     */
    private static File getAppDataFolder() {
        String os = System.getProperty("os.name").toUpperCase();
        String dataFolder;
        if(os.contains("MAC")){
            dataFolder =  "Library/Caches/com.crashlytics";
        } else {
            dataFolder = ".crashlytics";
        }
        return new File(System.getProperty("user.home"), dataFolder);
    }

    /**
     * Overload that uses the standard log4j configuration resource.
     */
    public static org.apache.log4j.Logger configureCrashlyticsLogger(File outputDirectory) {
        return configureCrashlyticsLogger(outputDirectory, DeveloperTools.STANDARD_LOGGER);
    }

    /**
     * Sets the crashlytics.logger.home system property to <outputDirectory>/crashlytics.log before
     * loading logPath from the classpath, so a log4j configuration that refers to that property
     * can resolve it when PropertyConfigurator runs. An IOException while loading is reported on
     * stderr and the logger is still returned; in that case configure is never called.
     */
    public static org.apache.log4j.Logger configureCrashlyticsLogger(File outputDirectory, String logPath) {
        System.setProperty(
            "crashlytics.logger.home",
            new File(outputDirectory.getAbsolutePath(), "crashlytics.log").getAbsolutePath()
        );

        final Properties l4jProps = new Properties();
        try {
            l4jProps.load(DeveloperTools.class.getClassLoader().getResourceAsStream(logPath));
            PropertyConfigurator.configure(l4jProps);
        } catch (IOException e) {
            System.err.println("Logger properties could not be intialized.");
            e.printStackTrace(System.err);
        }

        // log4j hands out one instance per name, so repeated calls reconfigure and return the same
        // logger.
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("com.crashlytics");

        return logger;
    }

    private static final String BASE_API_URL_PROP = "crashlytics.webApiUrl";

    private static final String SUPPORT_EMAIL = "support@plugin-vendor.example";

    /**
     * Shared client for uploads and build notifications. It is null until setWebApi runs, and
     * processArgs sets it before processProperties dereferences it.
     */
    private static WebApi sharedWebApi;

    public static WebApi getWebApi() {
        return sharedWebApi;
    }

    /**
     * Only warns when the base URL differs from the default production host; the API is installed
     * either way. The warning goes through logW, so it reaches whichever Logger is current.
     */
    public static void setWebApi(WebApi api) {
        if(!("https://api.crashlytics.com").equals(api.getBaseApiUrl())) {
            logW("Crashlytics API host: " + api.getBaseApiUrl(), null);
        }
        sharedWebApi = api;
    }

    public static boolean isFabricEnabled() {
        return PluginProperties.isFabricEnabled();
    }

    public static boolean isLabsEnabled() {
        return PluginProperties.isLabsEnabled();
    }

    public static String getSupportEmail() {
        return SUPPORT_EMAIL;
    }

    /**
     * Replaces the target of every static log method. Those methods call the field directly, so
     * the logger passed here must be non-null.
     */
    public static void setLogger(Logger l) {
        customLogger = l;
    }

    public static void logD(String msg) {
        customLogger.logD(msg);
    }

    public static void logI(String msg) {
        customLogger.logI(msg);
    }

    public static void logW(String msg, Throwable t) {
        customLogger.logW(msg, t);
    }

    public static void logE(String msg, Throwable t) {
        customLogger.logE(msg, t);
    }

    /**
     * Appends the current call stack below msg, one tab-indented frame per line. The first three
     * frames are skipped so the listing starts near the caller rather than inside the logging
     * helpers.
     */
    public static void logStackW(String msg) {
        DeveloperTools.logW(msg + "\n" + currentStackAsString(3), null);
    }

    public static void logStackE(String msg) {
        DeveloperTools.logE(msg + "\n" + currentStackAsString(3), null);
    }

    /**
     * Copies frames from frameStartIndex to the end of Thread.getStackTrace. A start index at or
     * past the trace length yields an empty buffer.
     */
    private static StringBuffer currentStackAsString(int frameStartIndex) {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        StringBuffer sb = new StringBuffer();
        for (int i = frameStartIndex; i < trace.length; i++) {
            sb.append("\t" + trace[i] + "\n");
        }
        return sb;
    }

    /**
     * Lowercase hex only, so a value containing upper-case A-F fails both format checks.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("[0-9a-f]+");

    /**
     * Null is invalid. The two placeholder keys TEST_API_KEY and STRINGS_API_KEY are valid without
     * further checks; any other key must be exactly 40 lowercase hex characters. Example:
     * "testkey" returns true, while a 39-character hex string returns false before the regex runs.
     */
    public static boolean isValidApiKeyFormat(String probe) {
        if (probe == null) {
            return false;
        }

        if (probe.equals(DeveloperTools.TEST_API_KEY)
            || probe.equals(DeveloperTools.STRINGS_API_KEY)) {
            logD("ApiKey is "+probe);
            return true;
        }

        return probe.length() != 40 ? false :
                HEX_PATTERN.matcher(probe).matches();
    }

    /**
     * Requires exactly 64 lowercase hex characters. Null, a placeholder key or any other length is
     * rejected.
     */
    public static boolean isValidBuildSecretFormat(String probe) {
        if (probe == null) {
            return false;
        }

        return probe.length() != 64 ? false :
                HEX_PATTERN.matcher(probe).matches();
    }

    /**
     * Command-line entry that selects the command-line log4j configuration. Library callers use
     * processArgs(String[]), which selects the standard one.
     */
    public static void main(String[] args) {
        DeveloperTools.processArgs(args, COMMAND_LINE_LOGGER);
    }

    public static void processArgs(String[] args) {
        DeveloperTools.processArgs(args, STANDARD_LOGGER);
    }

    /**
     * Order matters here. Logging is configured before parsing so later failures are logged
     * through log4j. The web API is installed before processProperties, which dereferences
     * sharedWebApi directly. The help option prints usage and returns before any web API is
     * created.
     */
    private static void processArgs(String[] args, String loggerPath) {
        org.apache.log4j.Logger l4jLogger = configureCrashlyticsLogger(CRASHLYTICS_PROJECTS_ROOT, loggerPath);
        DeveloperTools.setLogger(new DeveloperTools.L4JWrappedLogger(l4jLogger));

        try {
            Options options = createOptions();
            CommandLineParser parser = new GnuParser();
            CommandLine line = parser.parse(options, args);

            if (line.hasOption(DeveloperTools.OPT_HELP)) {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp(DeveloperTools.class.getName().toString(), options);
                return;
            }

            // The base URL can be overridden with the crashlytics.webApiUrl JVM system property;
            // setWebApi then logs a warning for the non-default host.
            final String baseApiUrl = System.getProperty(BASE_API_URL_PROP,
                "https://api.crashlytics.com");
            setWebApi(new RestfulWebApi(baseApiUrl));

            Properties properties = getProperties(line);

            processProperties(properties);

        } catch (PluginException ex) {
            // this is already logged, just uncaught by us
            throw ex;
        } catch (Exception e) {
            // Any other failure is logged, usage is printed and the JVM exits with status -1. This
            // covers parse errors and the IllegalArgumentExceptions from processProperties, so
            // this path never returns to an embedding caller.
            DeveloperTools.logE("Crashlytics Developer Tools error.", e);
            HelpFormatter formatter = new HelpFormatter();
            Options options = createOptions();
            formatter.printHelp(DeveloperTools.class.getName().toString(), options);
            System.exit(-1);
        }
    }

    /**
     * Reads the properties file first, then lays every option from the command line over it, so
     * the command line wins on clashes. Options with a value store their first value; flags store
     * the string "true". Example: the file has projectPath=app and the command line has
     * -projectPath lib, so the result holds projectPath=lib. Keys are the short option names, the
     * same OPT_ constants processProperties looks up.
     */
    private static Properties getProperties(CommandLine line) throws Exception {
        Properties propertiesFromDisk = new Properties();
        File propertiesFile = null;
        if (line.hasOption(OPT_PROPERTIES_PATH)) {
            propertiesFile = new File(line.getOptionValue(OPT_PROPERTIES_PATH));
            try {
                propertiesFromDisk = PropertiesUtils.read(propertiesFile);
            } catch (IOException io) {
                // a missing properties file is treated as empty; one that cannot be read stops the run
                if (propertiesFile.exists()) {
                    throw new IOException("Could not read properties file " + propertiesFile.getAbsolutePath(), io);
                }
            }
        }
        Properties optionsProperties = new Properties();
        for (Option opt : line.getOptions()) {
            if (opt.getValue() != null) {
                optionsProperties.put(opt.getOpt(), opt.getValue());
            } else {
                optionsProperties.put(opt.getOpt(), "true");
            }
        }
        propertiesFromDisk.putAll(optionsProperties);
        return propertiesFromDisk;
    }

    private static void processProperties(Properties properties) throws Exception {
        // keep the API secret out of the log
        Properties loggedProperties = new Properties();
        // Works on a copy, so the masking changes only what is logged and not the map the steps
        // below read.
        loggedProperties.putAll(properties);
        if (loggedProperties.containsKey(DeveloperTools.OPT_BUILD_SECRET)) {
            loggedProperties.setProperty(DeveloperTools.OPT_BUILD_SECRET, "****");
        }
        logD("Invoked Crashlytics Developer Tools with arguments: " + PropertiesUtils.toString(loggedProperties));

        // At least one of these five action keys must be present. resourceCheck or buildEvent
        // alone does not pass this check.
        if (!(properties.containsKey(DeveloperTools.OPT_GENERATE_RESOURCE_FILE)
            || properties.containsKey(DeveloperTools.OPT_CLEANUP_RESOURCE_FILE)
            || properties.containsKey(DeveloperTools.OPT_STORE_DEOBS)
            || properties.containsKey(DeveloperTools.OPT_UPLOAD_DEOBS)
            || properties.containsKey(DeveloperTools.OPT_UPLOAD_DIST))) {
            throw new IllegalArgumentException("Required argument(s) missing.");
        }

        // An explicit tool id takes its version only from the version key. Without a tool id, both
        // values come from the jar manifest's implementation title and version, which Package
        // reports as null when the manifest lacks them.
        if (properties.containsKey(DeveloperTools.OPT_TOOL_ID)) {
            sharedWebApi.setToolId(properties.getProperty(DeveloperTools.OPT_TOOL_ID));
            if (properties.containsKey(DeveloperTools.OPT_TOOL_VERSION)) {
                sharedWebApi.setToolVersion(properties.getProperty(DeveloperTools.OPT_TOOL_VERSION));
            }
        } else {
            Package packageInfo = DeveloperTools.class.getPackage();
            sharedWebApi.setToolId(packageInfo.getImplementationTitle());
            sharedWebApi.setToolVersion(packageInfo.getImplementationVersion());
        }
        sharedWebApi.setOperatingSystem(System.getProperty("os.name"));

        AndroidProject project = PROJECT_FACTORY.create(properties);

        final DeobfuscationManager deobsManager = new DataDirDeobsManager(
                project, XmlBuildIdManager.createManager(project.getResourceFile()));

        AndroidBuildHandler buildHandler = new DefaultAndroidBuildHandler(sharedWebApi, project);

        final String apiKey = project.getApiKey();
        String packageName = project.getPackageName();

        // an all-zero API key means crash reporting is not enabled
        if (apiKey != null && apiKey.matches(OPEN_SOURCE_API_KEY_PATTERN)) {
            DeveloperTools.logD("Crashlytics API key is empty. To enable real-time crash reporting with Crashlytics, visit http://www.crashlytics.com.");
            // Returns before every build step, so no resources are generated and nothing is
            // uploaded.
            return;
        }

        // A null key, or one failing isValidApiKeyFormat, throws IllegalArgumentException, which
        // processArgs turns into usage output and exit.
        if (apiKey == null || !DeveloperTools.isValidApiKeyFormat(apiKey)) {
            throw new IllegalArgumentException("Invalid API key: " + apiKey +
                ". Check the Crashlytics plugin to make sure that the application has been added successfully! Contact support@crashlytics.com for assistance.");
        }

        DeveloperTools.logD("apiKey is "+apiKey);

        final String buildSecret = project.getBuildSecret();
        // The secret is mandatory only when a distribution will be uploaded. A secret that is
        // present must still be 64 lowercase hex characters for any action, and the error message
        // masks it as ****.
        boolean buildSecretRequired = properties.containsKey(DeveloperTools.OPT_UPLOAD_DIST);

        if ((buildSecret == null && buildSecretRequired)
            || (buildSecret != null && !DeveloperTools.isValidBuildSecretFormat(buildSecret))) {
            throw new IllegalArgumentException("Invalid secret API key: " + (buildSecret == null ? null : "****") +
                ". Check the Crashlytics plugin to make sure that the application has been added successfully! Contact support@crashlytics.com for assistance.");
        }


        // Fails with a PluginException when the project's resource file does not exist. The
        // message includes the package name and API key only when the package name is known.
        if (properties.containsKey(DeveloperTools.OPT_RESOURCE_CHECK)) {
            logD("Checking for Resource");
            File resourceFile = project.getResourceFile();
            if (!resourceFile.exists()) {
                String failMessage;
                if (packageName != null) {
                    failMessage = "Your team has updated " + packageName +
                            " to include real-time crash reporting with Crashlytics.\n" +
                            "Confirm you're part of this team and set up Android Studio here:\n" +
                            "https://crashlytics.com/register/" + apiKey + "/android/" + packageName;
                } else {
                    failMessage = "Your team has updated this project to include real-time crash reporting with Crashlytics.\n" +
                            "Confirm you're part of this team and set up Android Studio here:\n" +
                            "https://crashlytics.com";
                }

                logD(failMessage);

                throw new PluginException(failMessage);
            }
        }

        if (properties.containsKey(DeveloperTools.OPT_GENERATE_RESOURCE_FILE)) {
            // The manifest is edited in place only when both injectableManifest and apiKey are
            // present; with either one missing, resources are still generated and the manifest is
            // left untouched. The onboarder receives the project key validated above.
            if (properties.containsKey(DeveloperTools.OPT_INJECTABLE_MANIFEST) && properties.containsKey(DeveloperTools.OPT_API_KEY)) {
                logD("Generating crashlytics resources with injected API key");
                File manifestFile = project.getManifestFile();
                FileCode modifiableAndroidManifest = new FileCode(manifestFile);
                final AndroidOnboarder onboarder = new FileAndroidOnboarder(apiKey, project);
                List<CodeChange.BlockChange> manifestChanges = onboarder.getBlockChanges(false);
                CodeChange changes = new CodeChange(manifestFile.getName(), modifiableAndroidManifest, manifestChanges);
                logD("Applying changes: " + changes);
                // The manifest edits are written before updateBuildResources runs.
                changes.applyChange(modifiableAndroidManifest);
            } else {
                logD("Generating crashlytics resources");
            }
            // Runs whether or not the manifest was edited; the returned data supplies the build id
            // that is logged.
            final ResourceUpdateData updatedResources = buildHandler.updateBuildResources();
            logD("Set build id to " + updatedResources.getBuildId());
        }

        if (properties.containsKey(DeveloperTools.OPT_CLEANUP_RESOURCE_FILE)) {
            logD("Cleaning crashlytics resources");
            buildHandler.cleanBuildResources();
        }

        if (properties.containsKey(DeveloperTools.OPT_OBFUSCATING) && properties.containsKey(DeveloperTools.OPT_STORE_DEOBS)) {
            logD("Caching deobfuscation file");
            File deobsFile = new File(properties.getProperty(DeveloperTools.OPT_STORE_DEOBS));
            if (!properties.containsKey(DeveloperTools.OPT_OBFUSCATOR) || !properties.containsKey(DeveloperTools.OPT_OBFUSCATOR_VERSION)) {
                throw new IllegalArgumentException(DeveloperTools.OPT_STORE_DEOBS + " requires " + DeveloperTools.OPT_OBFUSCATOR + " and " + DeveloperTools.OPT_OBFUSCATOR_VERSION);
            }
            if (deobsFile.exists()) {
                String obfuscator = properties.getProperty(DeveloperTools.OPT_OBFUSCATOR);
                String obfuscatorVer = properties.getProperty(DeveloperTools.OPT_OBFUSCATOR_VERSION);
                logD("Saving deobfuscation file: " + deobsFile);
                deobsManager.storeDeobfuscationFile(deobsFile, obfuscator, obfuscatorVer);
            } else {
                logD("Crashlytics detected deobfuscation, but did not find a mapping file at " + deobsFile);
            }
        }

        if (properties.containsKey(DeveloperTools.OPT_UPLOAD_DEOBS)) {
            logD("Uploading deobfuscation file");
            boolean hasFiles = deobsManager.hasCachedDeobfuscationFiles();
            DeobsUploader uploader = new DeobsUploader(getWebApi());
            if (hasFiles) {
                final boolean requireSuccess = properties.containsKey(DeveloperTools.OPT_REQUIRE_UPLOAD_SUCCESS);
                try {
                    final boolean result = uploader.uploadDeobfuscationFiles(deobsManager, apiKey);
                    if (result) {
                        logD("Deobfuscation file(s) uploaded.");
                    } else  {
                        logW("Crashlytics " + CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON + "...", null);
                        if (requireSuccess) {
                            // This PluginException is thrown inside the try, so the catch below
                            // also receives it. That catch logs a second warning and, since
                            // requireSuccess is still set, wraps it in another PluginException.
                            throw new PluginException("Crashlytics halted compilation because it " + CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON + "...");
                        }
                    }
                } catch (Exception e) {
                    logW("Crashlytics " + CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON, e);
                    if (requireSuccess) {
                        throw new PluginException("Crashlytics halted compilation because it " + CRASHLYTICS_FAILED_DEOBS_UPLOAD_REASON, e);
                    }
                }
            } else {
                logD("Crashlytics found no deobfuscation files.");
            }
        }

        // A failed distribution upload always stops the run, whatever requireUploadSuccess says.
        // buildSecret is non-null here because the secret check above requires it whenever
        // uploadDist is present.
        if (properties.containsKey(DeveloperTools.OPT_UPLOAD_DIST)) {
            String path = properties.getProperty(DeveloperTools.OPT_UPLOAD_DIST);

            logD("Uploading distribution at" + path);
            DistributionUploader uploader = new DistributionUploader(getWebApi());
            try {
                final boolean result = uploader.uploadDistribution(path, apiKey, buildSecret);
                if (!result) {
                    logW("Crashlytics " + CRASHLYTICS_FAILED_DIST_UPLOAD_REASON + "...", null);
                    // Also caught by the handler below, so a false result is logged twice and
                    // wrapped in a second PluginException.
                    throw new PluginException("Crashlytics halted compilation because it " + CRASHLYTICS_FAILED_DIST_UPLOAD_REASON + "...");
                } else {
                    logD("Distribution uploaded.");
                }
            } catch (Exception e) {
                logW("Crashlytics " + CRASHLYTICS_FAILED_DIST_UPLOAD_REASON, e);
                throw new PluginException("Crashlytics halted compilation because it " + CRASHLYTICS_FAILED_DIST_UPLOAD_REASON, e);
            }
        }

        // Runs last, so it is reached only after every requested upload has succeeded or its
        // failure was tolerated.
        if (properties.containsKey(DeveloperTools.OPT_BUILD_EVENT)) {
            buildHandler.notifyBuildEvent();
        }
    }

    /**
     * Option names double as property keys. getProperties stores values under these short names
     * and processProperties looks them up, so a properties file uses the same keys.
     */
    protected static final String OPT_HELP = "help";
    public static final String OPT_GENERATE_RESOURCE_FILE = "generateResourceFile";
    public static final String OPT_CLEANUP_RESOURCE_FILE = "cleanupResourceFile";
    public static final String OPT_NOTIFY_BUILD_EVENT = "buildEvent";
    public static final String OPT_STORE_DEOBS = "storeDeobs";
    /**
     * Argument display names that appear only in usage output.
     */
    protected static final String OPT_STORE_DEOBS_ARG = "file";
    public static final String OPT_UPLOAD_DIST = "uploadDist";
    protected static final String OPT_UPLOAD_DIST_ARG = "file";
    public static final String OPT_BUILD_SECRET = "apiSecret";
    protected static final String OPT_BUILD_SECRET_ARG = "key";

    // Dependent on storeDeobs
    public static final String OPT_OBFUSCATING = "obfuscating";
    public static final String OPT_OBFUSCATOR = "obfuscator";
    protected static final String OPT_OBFUSCATOR_ARG = "obfuscatorId";
    public static final String OPT_OBFUSCATOR_VERSION = "obVer";
    protected static final String OPT_OBFUSCATOR_VERSION_ARG = "obfuscatorVersion";

    public static final String OPT_UPLOAD_DEOBS = "uploadDeobs";

    public static final String OPT_PATH = "projectPath";
    protected static final String OPT_PATH_ARG = "path";
    public static final String DEFAULT_PATH = ".";

    public static final String OPT_MANIFEST_PATH = "androidManifest";
    protected static final String OPT_MANIFEST_PATH_ARG = "androidManifestPath";

    public static final String OPT_RES_PATH = "androidRes";
    protected static final String OPT_RES_PATH_ARG = "androidResPath";

    public static final String OPT_ASSETS_PATH = "androidAssets";
    protected static final String OPT_ASSETS_PATH_ARG = "androidAssetsPath";

    public static final String OPT_RENAMED_PACKAGE = "renamedPackage";

    public static final String OPT_VERBOSE = "verbose";
    public static final String OPT_QUIET = "quiet";

    public static final String OPT_RESOURCE_CHECK = "resourceCheck";
    public static final String OPT_BUILD_EVENT = "buildEvent";

    public static final String OPT_TOOL_ID = "tool";
    public static final String OPT_TOOL_VERSION = "version";

    public static final String OPT_PROPERTIES_PATH = "properties";

    public static final String OPT_INJECTABLE_MANIFEST = "injectableManifest";
    public static final String OPT_API_KEY = "apiKey";

    public static final String OPT_BETA_DISTRIBUTION_ENABLED = "betaDistributionEnabled";

    public static final String OPT_REQUIRE_UPLOAD_SUCCESS = "requireUploadSuccess";

    private static final String OPEN_SOURCE_API_KEY_PATTERN = "^0[0]*$";

    /**
     * Builds a fresh Options set on each call, so the error path in processArgs can call it again
     * for usage text. OptionBuilder keeps its pending settings in static state until create is
     * called, so each withArgName, hasArg and withDescription group must end with its own create
     * before the next group starts. Keys not registered here can be supplied only through the
     * properties file.
     */
    protected static Options createOptions() {
        Options options = new Options();

        Option buildId = new Option(OPT_GENERATE_RESOURCE_FILE,
            "Generate Crashlytics-required resources for the project.");
        Option deleteStrings = new Option(OPT_CLEANUP_RESOURCE_FILE,
            "Remove Crashlytics-generated resource files");
        OptionBuilder.withArgName(OPT_STORE_DEOBS_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Store the specified deobfuscation file in preparation for upload.");
        Option saveDeobs = OptionBuilder.create(OPT_STORE_DEOBS);

        Option obfuscating = new Option(OPT_OBFUSCATING,
            "This build included obfuscation.");

        OptionBuilder.withArgName(OPT_OBFUSCATOR_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Optionally specify an obfuscator vendor identifier for use with storeDeobs.");
        Option obfuscatorId = OptionBuilder.create(OPT_OBFUSCATOR);

        OptionBuilder.withArgName(OPT_OBFUSCATOR_VERSION_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Optionally specify the obfuscator vendor software version for use with obfuscator.");
        Option obfuscatorVer = OptionBuilder.create(OPT_OBFUSCATOR_VERSION);

        Option uploadDeobs = new Option(OPT_UPLOAD_DEOBS,
            "Attempt to upload deobfuscation file(s) to Crashlytics servers.");

        OptionBuilder.withArgName(OPT_UPLOAD_DIST_ARG);
        OptionBuilder.hasArg();
        Option uploadDist = OptionBuilder.create(OPT_UPLOAD_DIST);

        OptionBuilder.withArgName(OPT_PATH_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Path to Android project root");
        Option projectPath = OptionBuilder.create(OPT_PATH);

        OptionBuilder.withArgName(OPT_MANIFEST_PATH_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Path to AndroidManifest.xml)");
        Option manifestPath = OptionBuilder.create(OPT_MANIFEST_PATH);

        OptionBuilder.withArgName(OPT_RES_PATH_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Path to Android resources (res/ folder)");
        Option resPath = OptionBuilder.create(OPT_RES_PATH);

        OptionBuilder.withArgName(OPT_ASSETS_PATH_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Path to Android assets (assets/ folder)");
        Option assetsPath = OptionBuilder.create(OPT_ASSETS_PATH);

        OptionBuilder.withArgName(OPT_BUILD_SECRET_ARG);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("API Secret for the project");
        Option buildSecret = OptionBuilder.create(OPT_BUILD_SECRET);

        Option verbose = new Option(OPT_VERBOSE,
            "Verbose command line output");

        Option quiet = new Option(OPT_QUIET,
            "Silent command line output");

        Option help = new Option(DeveloperTools.OPT_HELP,
            "Display command help.");

        Option check = new Option(DeveloperTools.OPT_RESOURCE_CHECK,
            "Check if a resource file already exists.");

        OptionBuilder.withArgName("toolarg");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Name of the build tool");
        Option toolName = OptionBuilder.create(DeveloperTools.OPT_TOOL_ID);

        OptionBuilder.withArgName("versionarg");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Version of the build tool");
        Option toolVersion = OptionBuilder.create(DeveloperTools.OPT_TOOL_VERSION);

        OptionBuilder.withArgName("propertiesarg");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Properties file that overrides the input properties");
        Option propertiesPath = OptionBuilder.create(OPT_PROPERTIES_PATH);

        Option buildEvent = new Option(DeveloperTools.OPT_BUILD_EVENT,
            "Notify Crashlytics that a build event has occurred");

        Option requireUploadSuccess = new Option(DeveloperTools.OPT_REQUIRE_UPLOAD_SUCCESS,
                "Throw an exception if the deobfuscation upload was not successful");


        Option injectableManifest = new Option(DeveloperTools.OPT_INJECTABLE_MANIFEST,
            "If the manifest is in a build folder and can be modified during the build.");

        OptionBuilder.withArgName("apiKeyarg");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("If the Manifest is injectable, this api key will be added to it.");
        Option apiKey = OptionBuilder.create(DeveloperTools.OPT_API_KEY);


        OptionBuilder.withArgName("renamedPackagearg");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("Package name to override the original project package found in the Manifest");
        Option renamedPackage = OptionBuilder.create(DeveloperTools.OPT_RENAMED_PACKAGE);


        options.addOption(buildId);
        options.addOption(deleteStrings);
        options.addOption(saveDeobs);
        options.addOption(obfuscating);
        options.addOption(obfuscatorId);
        options.addOption(obfuscatorVer);
        options.addOption(uploadDeobs);
        options.addOption(uploadDist);
        options.addOption(projectPath);
        options.addOption(manifestPath);
        options.addOption(quiet);
        options.addOption(resPath);
        options.addOption(assetsPath);
        options.addOption(buildSecret);
        options.addOption(verbose);
        options.addOption(help);
        options.addOption(check);
        options.addOption(requireUploadSuccess);
        options.addOption(toolName);
        options.addOption(toolVersion);
        options.addOption(buildEvent);
        options.addOption(propertiesPath);
        options.addOption(injectableManifest);
        options.addOption(apiKey);
        options.addOption(renamedPackage);

        return options;
    }

    protected static final String MANIFEST_API_KEY = "com.crashlytics.ApiKey";

    /**
     * Placeholder keys that isValidApiKeyFormat accepts without the length and hex check.
     */
    public static final String TEST_API_KEY = "testkey";
    public static final String STRINGS_API_KEY = "@string/api_key";

    public static final String LOCAL_DATA_SUBDIR = ".data";

    /**
     * Forwards each call to every wrapped logger in constructor order. The varargs array is stored
     * without copying, and an empty array makes every call a no-op. Methods are synchronized on
     * this instance, so concurrent callers are delivered one at a time, and an exception from one
     * logger stops delivery to those after it.
     */
    public static class MultiLogger implements Logger {

        private final Logger[] _loggers;

        public MultiLogger(Logger... loggers) {
            _loggers = loggers;
        }

        public synchronized void logD(String msg) {
            for (Logger l : _loggers) {
                l.logD(msg);
            }
        }

        public synchronized void logI(String msg) {
            for (Logger l : _loggers) {
                l.logI(msg);
            }
        }

        public synchronized void logW(String msg, Throwable t) {
            for (Logger l : _loggers) {
                l.logW(msg, t);
            }
        }

        public synchronized void logE(String msg, Throwable t) {
            for (Logger l : _loggers) {
                l.logE(msg, t);
            }
        }

    }

    /**
     * Maps debug, info, warn and error onto the matching log4j levels; processArgs installs one of
     * these around the com.crashlytics logger.
     */
    public static class L4JWrappedLogger implements Logger {
        private final org.apache.log4j.Logger _logger;

        public L4JWrappedLogger(org.apache.log4j.Logger logger) {
            _logger = logger;
        }

        public synchronized void logD(String msg) {
            _logger.debug(msg);
        }

        public synchronized void logI(String msg) {
            _logger.info(msg);
        }

        public synchronized void logW(String msg, Throwable t) {
            _logger.warn(msg, t);
        }

        public synchronized void logE(String msg, Throwable t) {
            _logger.error(msg, t);
        }
    }

    /**
     * Debug, info and warning text goes to standard output with a [CLSLOG ...] prefix, while
     * errors go to standard error. A non-null Throwable is printed to standard error together with
     * its stack trace, since printStackTrace writes there.
     */
    public static class StdOutLogger implements Logger {

        public synchronized void logD(String msg) {
            System.out.println("[CLSLOG DEBUG] " + msg);
        }

        public synchronized void logI(String msg) {
            System.out.println("[CLSLOG INFO] " + msg);
        }

        public synchronized void logW(String msg, Throwable t) {
            System.out.println("[CLSLOG WARN] " + msg);
            if (t != null) {
                System.err.println(t);
                t.printStackTrace();
            }
        }

        public synchronized void logE(String msg, Throwable t) {
            System.err.println("[CLSLOG ERR] " + msg);

            if (t != null) {
                System.err.println(t);
                t.printStackTrace();
            }
        }

    }

    /**
     * Contract behind every static log method. logW and logE may receive a null Throwable, and the
     * three implementations here accept it.
     */
    public interface Logger {
        void logD(String msg);

        void logI(String msg);

        void logW(String msg, Throwable t);

        void logE(String msg, Throwable t);
    }
}
