/*
 * Adapts the shared Android IDE layer to IntelliJ by tracking open projects and their modules,
 * turning modules into Android projects, and hooking compile tasks and onboarding into the IDE. On
 * construction it replays the open event for each already open project and then listens for new
 * ones. Each open starts a thread that waits for initialization, subscribes a module listener,
 * registers the pre and post compile tasks and queues a refresh. Module and project changes feed a
 * cached thread pool that reruns updateProjects, and compile callbacks map the compile scope to
 * per-module build listeners. dispose removes the listeners, disables both compile tasks and stops
 * the pool from taking new work.
 */
package com.crashlytics.tools.intellij.core;

import static com.crashlytics.tools.android.DeveloperTools.logD;
import static com.crashlytics.tools.android.DeveloperTools.logE;
import static com.crashlytics.tools.android.DeveloperTools.logW;
import static com.google.common.base.Optional.absent;

import com.crashlytics.api.GoogleAnalyticsApi;
import com.crashlytics.api.KitAccount;
import com.crashlytics.api.KitAccountApi;
import com.crashlytics.api.KitApi;
import com.crashlytics.api.KitFeatureApi;
import com.crashlytics.api.Organization;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.ReleaseNotesManager;
import com.crashlytics.tools.android.onboard.BuildProperty;
import com.crashlytics.tools.android.onboard.ChainedOnboarder;
import com.crashlytics.tools.android.onboard.Code;
import com.crashlytics.tools.android.onboard.GradleBuildPropertiesOnboarder;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.Onboarder;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.onboard.OnboardingExample;
import com.crashlytics.tools.android.onboard.ProguardConfigWorkspaceChange;
import com.crashlytics.tools.android.onboard.PropertiesOnboarder;
import com.crashlytics.tools.android.onboard.Repository;
import com.crashlytics.tools.android.onboard.StubCode;
import com.crashlytics.tools.android.onboard.XmlOnboarder;
import com.crashlytics.tools.android.onboard.dsl.DefaultModifiableNode;
import com.crashlytics.tools.android.onboard.dsl.DefaultModifiableXml;
import com.crashlytics.tools.android.onboard.kits.KitUtils;
import com.crashlytics.tools.android.onboard.kits.KitXmlOnboarderFactory;
import com.crashlytics.tools.android.project.AndroidBuildHandler;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.DeobfuscationManager;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.android.project.ManifestProvider;
import com.crashlytics.tools.android.project.XmlBuildIdReader;
import com.crashlytics.tools.ide.android.AbstractAndroidIde;
import com.crashlytics.tools.ide.android.AndroidPluginSupport;
import com.crashlytics.tools.intellij.onboard.classes.IntelliJClassOnboarder;
import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.GradleParser;
import com.crashlytics.tools.utils.GradleTokenizer;
import com.crashlytics.tools.utils.Pair;
import com.crashlytics.tools.utils.Progress;
import com.crashlytics.tools.utils.xml.XmlNode;
import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.intellij.ProjectTopics;
import com.intellij.compiler.impl.CompositeScope;
import com.intellij.ide.projectView.ProjectView;
import com.intellij.ide.projectView.impl.AbstractProjectViewPane;
import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.ModuleAdapter;
import com.intellij.openapi.project.ModuleListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerAdapter;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.util.messages.MessageBusConnection;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.filechooser.FileFilter;
import javax.xml.stream.XMLStreamException;

public class IntelliJIDE extends AbstractAndroidIde<IntelliJIdeProject> {
    public static final String EXTERNAL_TOOL_BUILT_PROJECT_TYPE = "EXTERNAL_TOOL_BUILT";
    public static final String IDE_BUILT_PROJECT_TYPE = "IDE_BUILT";

    /**
     * getBuildHandlers matches compile scope user data keys against these strings by their
     * toString(). The first marks a release build and the second carries the ProGuard config path.
     */
    private static final String RELEASE_BUILD_KEY = "RELEASE_BUILD_KEY";
    private static final String ANDROID_PROGUARD_CFG_PATH = "ANDROID_PROGUARD_CFG_PATH";

    /**
     * Runs project refreshes off the calling thread. The flag gates every submission, so once
     * dispose has cleared it before shutting the pool down, nothing more is submitted.
     */
    private final ExecutorService _projectUpdater = Executors.newCachedThreadPool();
    private final AtomicBoolean _isUpdaterActive = new AtomicBoolean(true);
    /**
     * Shared task for plain refreshes, reused by asyncUpdateProjects for module removal, module
     * rename and project close.
     */
    private Runnable _asyncUpdateProjects = new Runnable() {
        @Override
        public void run() {
            updateProjects();
        }
    };

    /**
     * Upper bound on the one-second polls UpdateBehavior makes for a module's manifest, so one
     * refresh waits about ten seconds at most plus its final extra second.
     */
    private static final int MAX_ATTEMPTS = 10;

    /**
     * Refresh task for a newly added module or opened project. It polls until AndroidManifest.xml
     * exists in the module directory, waits one more second and runs updateProjects. If the
     * manifest never appears it still refreshes after MAX_ATTEMPTS tries, while an interrupt
     * abandons the refresh entirely.
     */
    private class UpdateBehavior implements Runnable {
        private final File _modulePath;

        public UpdateBehavior(File modulePath) {
            _modulePath = modulePath;
        }

        @Override
        public void run() {
            int attempts = 0;
            File manifest = new File(_modulePath, "AndroidManifest.xml");
            while (attempts < MAX_ATTEMPTS) {
                // Refreshing both the directory and the manifest makes the IDE's virtual file
                // system pick up files written on disk outside it.
                LocalFileSystem.getInstance().refreshAndFindFileByIoFile(_modulePath);
                LocalFileSystem.getInstance().refreshAndFindFileByIoFile(manifest);

                // The check uses java.io.File on the real disk, not the virtual file system. Once
                // the file exists the loop ends without sleeping, and attempts holds the poll
                // count that the log line below reports.
                if (manifest.exists()) {
                    break;
                }
                attempts++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    logD("Crashlytics had an interrupted thread");
                    return;
                }
            }
            // The extra second runs even when the manifest was found on the first poll, so there
            // is always a pause between the file appearing and the project list being rebuilt.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                logD("Crashlytics had an interrupted thread");
                return;
            }
            logD("Crashlytics refreshed an opened IntelliJ project: " + _modulePath + " (" + attempts + ")");
            updateProjects();
        }
    }

    /**
     * Subscribed per project in projectOpened. An added module is refreshed by path so the
     * manifest wait applies, while removal and rename queue the plain refresh without waiting.
     */
    private final ModuleListener _moduleListener =
            new ModuleAdapter() {
                public void moduleAdded(Project project, Module module) {
                    // The module file's parent directory is taken as the module path, which is
                    // where UpdateBehavior looks for AndroidManifest.xml.
                    asyncUpdateWithPath(new File(module.getModuleFilePath()).getParentFile());
                }

                public void moduleRemoved(Project project, Module module) {
                    asyncUpdateProjects();
                }

                public void modulesRenamed(Project project, List<Module> modules) {
                    asyncUpdateProjects();
                }
            };

    /**
     * Both async helpers silently drop the request once dispose has cleared the flag.
     */
    private void asyncUpdateWithPath(File modulePath) {
        if (_isUpdaterActive.get())
            _projectUpdater.submit(new UpdateBehavior(modulePath));
    }


    private void asyncUpdateProjects() {
        if (_isUpdaterActive.get())
            _projectUpdater.submit(_asyncUpdateProjects);
    }

    /**
     * Builds AndroidProject instances from modules for createAndroidProject. One factory instance
     * is shared by all calls.
     */
    private final AndroidProjectFactoryTask _androidProjectFactoryTask = new AndroidProjectFactoryTask();

    private final ProjectManager _projMan;
    private final AndroidPluginSupport _pluginSupport;
    private final CrashlyticsPostCompileTask _postCompileTask;
    private final CrashlyticsPreCompileTask _preCompileTask;

    /**
     * Creating this object has side effects: listeners are wired immediately, and each already
     * open project starts a background thread.
     */
    public IntelliJIDE(ProjectManager projMan, File dataDir, AndroidPluginSupport pluginSupport,
                       ReleaseNotesManager releaseNotesManager,
                       KitApi kitApi, KitAccountApi accountApi, KitFeatureApi kitFeatureApi,
                       GoogleAnalyticsApi googleAnalyticsApi) {
        super(dataDir, releaseNotesManager, kitApi, accountApi, kitFeatureApi, googleAnalyticsApi);
        _projMan = projMan;
        _pluginSupport = pluginSupport;
        // Set before the replay below, whose threads add these tasks to each project's compiler.
        _preCompileTask = new CrashlyticsPreCompileTask(this);
        _postCompileTask = new CrashlyticsPostCompileTask(this);

        logD("Crashlytics is adding project listener.");
        // Projects that were open before this object existed never fire projectOpened, so the
        // listener is called by hand for each one before it is registered for later opens.
        final Project[] open = _projMan.getOpenProjects();
        for (Project p : open) {
            logD("Crashlytics is adding already active project.");
            _projectManagerListener.projectOpened(p);
        }
        _projMan.addProjectManagerListener(_projectManagerListener);
    }

    @Override
    public void dispose() {
        // Teardown order: stop hearing about projects, drop each module subscription, disable the
        // compile tasks, then stop the updater.
        super.dispose();
        logD("Crashlytics is disabling compilation listener...");
        _projMan.removeProjectManagerListener(_projectManagerListener);
        // Removing while iterating is allowed because the map is a ConcurrentHashMap. Removing
        // before disconnecting lets a concurrent projectClosed get null and skip a second
        // disconnect.
        for (Project project : _moduleConnections.keySet()) {
            final MessageBusConnection connection = _moduleConnections.remove(project);
            if (connection != null) {
                connection.disconnect();
            }
        }
        _postCompileTask.disable();
        _preCompileTask.disable();

        // The flag is cleared first so the async helpers stop submitting. shutdown then lets
        // already queued refreshes finish but accepts no new ones.
        _isUpdaterActive.set(false);
        _projectUpdater.shutdown();
    }

    @Override
    public void updateProjects() {
        // After the base class refresh, each project whose manifest shows the library gets its
        // build resources updated. getManifestData yields absent when the manifest can't be read,
        // and that absent value is passed to hasCrashlytics as is.
        super.updateProjects();
        for (IntelliJIdeProject ideProject : getProjects()) {
            if (ideProject.hasCrashlytics(getManifestData(ideProject))) {
                addBuildIDToIdeProject(ideProject);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Collection<IntelliJIdeProject> currentProjects() {
        // Scans every module of every open IntelliJ project. A module that can't be made into an
        // Android project is skipped and recorded with a reason in projectResult, which is logged
        // once as a summary. Only the last catch logs a stack trace.
        List<IntelliJIdeProject> projects = new LinkedList<IntelliJIdeProject>();
        List<String> projectResult = new LinkedList<String>();

        for (Project ijProject : ProjectManager.getInstance().getOpenProjects()) {
            for (Module mod : ModuleManager.getInstance(ijProject).getModules()) {
                try {
                    projects.add(IntelliJIdeProject.createFromModule(mod));
                    projectResult.add(mod.getName() + ": android module");
                }
                catch (AndroidProjectFactoryTask.AndroidProjectCreationException e) {
                    // Skip quietly.
                    projectResult.add(mod.getName() + ": skipped, android project creation failed");
                }
                catch (ManifestData.ManifestIOException e) {
                    projectResult.add(mod.getName() + ": skipped, manifest related");
                }
                catch (IOException e) {
                    projectResult.add(mod.getName() + ": skipped, IO related");
                    logE("Crashlytics skipped non-Android module  " + mod.getName() + "?", e);
                }
            }
        }
        logD("Crashlytics Identified: " + projectResult);
        return projects;
    }

    @Override
    public IntelliJIdeProject getSelectedProject() {
        // Takes the first open project whose current project view pane has a file or directory
        // selected. Later projects are not consulted even if they also have a selection.
        Project project = null;
        PsiFileSystemItem element = null;
        for (Project ijProject : ProjectManager.getInstance().getOpenProjects()) {
            AbstractProjectViewPane p = ProjectView.getInstance(ijProject).getCurrentProjectViewPane();
            if (p != null) {
                Object o = p.getSelectedElement();
                if (o != null && o instanceof PsiFileSystemItem) {
                    element = (PsiFileSystemItem) o;
                    project = ijProject;
                    break;
                }
            }
        }

        IntelliJIdeProject ideProject = null;
        if (element != null) {
            // The selected item's file is mapped to its owning module. If project creation fails,
            // ideProject stays null and null is returned.
            Module mod = ProjectRootManager.getInstance(project).getFileIndex().getModuleForFile(element.getVirtualFile());
            try {
                ideProject = IntelliJIdeProject.createFromModule(mod);
            }
            catch (AndroidProjectFactoryTask.AndroidProjectCreationException e) {
                logD("Android project creation failed for module: " + mod.getName());
            }
            catch (IOException e) {
                logW("Crashlytics could create android project.", e);
            }
            logD("Crashlytics identified ide project: " + ideProject);
        }
        else {
            logD("Crashlytics could not identify selected ide project.");
        }
        return ideProject;
    }

    @Override
    public String getLineSeparator(String contents) {
        // Always LF, whatever the contents. getBuildPropertiesOnboarder relies on this for its
        // Gradle edits, and getOnboarder passes a literal LF to its strings.xml factories.
        return "\n";
    }

    @Override
    public boolean hasOnlyOneFrame() {
        // Looks up the frame listing method by reflection, trying getAllProjectFrames first and
        // falling back to getAllFrames, so either API shape works. The result is true only when
        // exactly one frame is open; a missing method or a failed call gives false.
        WindowManager manager = WindowManager.getInstance();
        Method m = null;
        try {
            m = WindowManager.class.getMethod("getAllProjectFrames");
        }
        catch (NoSuchMethodException e) {
            try {
                m = WindowManager.class.getMethod("getAllFrames");
            }
            catch (NoSuchMethodException e2) {
                // Neither available.
                logE("Crashlytics could not find the project frame method", e2);
            }
        }
        if (m != null) {
            try {
                return ((IdeFrame[]) m.invoke(manager)).length == 1;
            }
            catch (Exception e) {
                logE("Crashlytics could not call the project frame method", e);
            }
        }
        return false;
    }

    /**
     * Recreates the Android project and asks the matching build handler to refresh build
     * resources. A project type with no handler is skipped, and any failure is logged rather than
     * thrown, so one bad module doesn't stop the loop in updateProjects.
     */
    public void addBuildIDToIdeProject(final IntelliJIdeProject ideProject) {
        try {
            final AndroidBuildHandler handler =
                    getBuildHandler(createAndroidProject(ideProject));
            if (handler != null) {
                logD("Updating build resources for: " + ideProject.getName());
                handler.updateBuildResources();
            }
        }
        catch (Exception e) {
            // The null check keeps the log line itself from throwing when the argument was null
            // and the earlier call failed on it.
            final String name = ideProject != null ? ideProject.getName() : null;
            logE("Crashlytics could not update resource file for Android project: " +
                    name, e);
        }
    }

    @Override
    public AndroidProject createAndroidProject(final IntelliJIdeProject project)
        throws IOException {
        // Delegates to the shared factory using the module behind the IDE project.
        return _androidProjectFactoryTask.create(project.getModule());
    }

    @Override
    public DeobfuscationManager getDeobsManager(AndroidProject project) {
        // Chooses by project type: externally built projects get the Gradle manager, and IDE-built
        // ones get an IntelliJ manager that reads the build id from the project's resource file. A
        // null project or any other type yields null.
        if (project == null) {
            return null;
        }
        else if (EXTERNAL_TOOL_BUILT_PROJECT_TYPE.equals(project.getProjectType())) {
            return new AndroidGradleDeobsManager();
        }
        else if (IDE_BUILT_PROJECT_TYPE.equals(project.getProjectType())) {
            return new IntelliJDeobsManager(project,
                    XmlBuildIdReader.create(project.getResourceFile()));
        }
        return null;
    }

    @Override
    public AndroidBuildHandler getBuildHandler(AndroidProject project) {
        // Same type dispatch as getDeobsManager but without a null check, so the project must be
        // non-null. Unknown types give null, which addBuildIDToIdeProject skips.
        if (EXTERNAL_TOOL_BUILT_PROJECT_TYPE.equals(project.getProjectType())) {
            return new AndroidGradleBuildHandler(DeveloperTools.getWebApi(), project);
        }
        else if (IDE_BUILT_PROJECT_TYPE.equals(project.getProjectType())) {
            return new IntelliJBuildHandler(DeveloperTools.getWebApi(), project);
        }
        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public File selectFile(Component parent, final String dialogTitle,
                           final FileFilter fileFilter,
                           Optional<String> selectedFilePath) {
        // The named flags spell out FileChooserDescriptor's positional constructor: single files
        // only, no folders, and JARs selectable as plain files without browsing inside them.
        final boolean chooseFiles = true;
        final boolean chooseFolders = false;
        final boolean chooseJars = true;
        final boolean chooseJarsAsFiles = true;
        final boolean chooseJarContents = false;
        final boolean chooseMultiple = false;

        final FileChooserDescriptor descriptor = new FileChooserDescriptor(chooseFiles,
            chooseFolders, chooseJars, chooseJarsAsFiles, chooseJarContents, chooseMultiple) {
                @Override
                public boolean isFileSelectable(VirtualFile vFile) {
                    // Each candidate is converted to a java.io.File by its canonical path so the
                    // Swing FileFilter can decide what is selectable.
                    return fileFilter.accept(new File(vFile.getCanonicalPath()));
                }
            };
        descriptor.setDescription(fileFilter.getDescription());
        descriptor.setTitle(dialogTitle);

        return getFileChooserSelection(descriptor, parent, selectedFilePath);
    }

    @Override
    @SuppressWarnings("deprecation")
    public File selectDirectory(Component parent, String dialogTitle, Optional<String> selectedPath) {
        // Single-folder descriptor; unlike selectFile, no filter is applied.
        final FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();
        descriptor.setTitle(dialogTitle);

        return getFileChooserSelection(descriptor, parent, selectedPath);
    }

    private File getFileChooserSelection(FileChooserDescriptor descriptor, Component parent,
                                         Optional<String> selectedFilePath) {
        // A preselected path that doesn't map to a virtual file is ignored, and the dialog opens
        // with nothing selected.
        VirtualFile toSelect = null;
        if (selectedFilePath.isPresent()) {
            try {
                toSelect = IntelliJUtils.fileToVirtualFile(new File(selectedFilePath.get()));
            }
            catch (FileNotFoundException e) {
                // Nothing is preselected.
            }
        }
        VirtualFile vFile;
        // Tries the three-argument chooseFile first. If it fails to link or run, the four-argument
        // form is called by reflection with a null project. Catching Throwable lets a
        // NoSuchMethodError also reach the fallback, and if both fail a RuntimeException carries
        // the second cause.
        try {
            vFile = FileChooser.chooseFile(parent, descriptor, toSelect);
        }
        catch (Throwable e) {
            try {
                Method method = FileChooser.class.getMethod("chooseFile",
                    FileChooserDescriptor.class, Component.class, Project.class, VirtualFile.class);
                vFile = (VirtualFile) method.invoke(null, descriptor, parent, null, toSelect);
            }
            catch (Throwable ex) {
                throw new RuntimeException("Failed to use both the IntelliJ 11 and 13 FileChooser APIs.", ex);
            }
        }

        // Cancelling gives a null virtual file, which is returned as null; otherwise the canonical
        // path becomes a java.io.File.
        return vFile == null ? null : new File(vFile.getCanonicalPath());
    }

    /**
     * Resolves immediately to true without touching the project, so callers waiting on the future
     * continue at once.
     */
    @Override
    public ListenableFuture<Boolean> refreshKits(IntelliJIdeProject project,
                                                 boolean force) {
        // Kit refresh is not implemented.
        return Futures.immediateFuture(true);
    }

    @Override
    public Optional<Onboarder> getOnboarder(final IntelliJIdeProject project,
                                            final Organization org, final Kit kit,
                                            final Optional<KitAccount> kitAccount,
                                            Callback<Progress> progressCallback) {
        // Runs the four-argument getOnboarder through a ReadActionTask. The runnable records
        // either the result or the exception in the task's fields, and any exception escaping
        // task.run ends as absent with a warning.
        final ReadActionTask<Optional<Onboarder>, Exception> task =
                new ReadActionTask<Optional<Onboarder>, Exception>();
        final Runnable onboarderRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    task.result = getOnboarder(project, org, kit, kitAccount);
                } catch (Exception e) {
                    task.exception = e;
                }
            }
        };
        try {
            return task.run(onboarderRunnable);
        } catch (Exception e) {
            logW("Crashlytics caught an issue building an onboarder", e);
            return Optional.absent();
        }
    }

    /**
     * Builds the three gradle.properties entries for an authenticated kit repository from its
     * username, password and URL. A null getter result is stored as is, since HashMap accepts null
     * values.
     */
    private static Map<String, String> getPropertiesToSet(Repository moduleRepository) {
        final Map<String, String> propsToSet =
                new HashMap<String, String>();
        propsToSet.put("AUTHENTICATED_MAVEN_USERNAME",
                moduleRepository.getUsername());
        propsToSet.put("AUTHENTICATED_MAVEN_PASSWORD",
                moduleRepository.getPassword());
        propsToSet.put("AUTHENTICATED_MAVEN_URL",
                moduleRepository.getUrl());
        return propsToSet;
    }

    /**
     * Collects, in order, the onboarders that add a kit to a module: optional gradle.properties
     * entries, build.gradle changes, manifest API key, string resources, classes, a workspace
     * change and optional ProGuard rules. The list becomes one ChainedOnboarder inside
     * IntelliJOnboarderReadActionWrapper. Failing to read the current API key throws
     * OnboardException; any later failure is logged and returns absent.
     */
    public Optional<Onboarder> getOnboarder(final IntelliJIdeProject project,
                                            final Organization org, final Kit kit,
                                            final Optional<KitAccount> kitAccount)
            throws OnboardException {
        Optional<String> currentApiKey = absent();
        AndroidProject androidProject = null;
        try {
            // androidProject is reused below to locate strings.xml, so this step must succeed. A
            // null key becomes absent rather than a failure.
            androidProject = createAndroidProject(project);
            currentApiKey = Optional.fromNullable(androidProject.getApiKey());
        } catch (Exception e) {
            logW("Crashlytics was unable to retrieve API Key from manifest", e);
            throw new OnboardException("Crashlytics was unable to retrieve API Key from manifest", e);
        }

        try {
            final ManifestProvider manifestProvider = new IntelliJManifestProvider(this, project);

            final String selectedApiKey = org.getApiKey();
            final Optional<Code> gradleCode = project.getGradleCode();
            Optional<Code> propertyCode = Optional.absent();
            // Only authenticated repositories get gradle.properties code. If that code is absent,
            // no PropertiesOnboarder is added even though authentication is required.
            if (kit.getRepository().isAuthenticated()) {
                /* If repository requires authentication, we need to save
                 * gradle properties.
                 */
                propertyCode = project.getGradlePropertiesCode();
            }
            final List<Onboarder> onboarders = new LinkedList<Onboarder>();
            final Set<Repository> kitRepositories = Sets.newHashSet();
            // With properties code, the properties-backed repository constant is added instead of
            // the kit's own repository. Without it, the kit's repository is added unless it equals
            // the JCenter constant. Example: an unauthenticated kit hosted in JCenter adds nothing
            // here.
            if (propertyCode.isPresent()) {
                onboarders.add(new PropertiesOnboarder(propertyCode.get(),
                        "gradle.properties",
                        getPropertiesToSet(kit.getRepository())));
                kitRepositories.add(OnboardingConstants.PROPERTIES_REPOSITORY);
            } else if (!OnboardingConstants.JCENTER_REPOSITORY.equals(kit.getRepository())) {
                kitRepositories.add(kit.getRepository());
            }
            // Without build.gradle code no Gradle onboarder is added, but the manifest and later
            // steps are still collected.
            if (gradleCode.isPresent()) {
                final Project intellijProject = project.getModule().getProject();
                final List<Pair<Kit,Optional<String>>> kitsWithCurrentVersions =
                        new LinkedList<Pair<Kit,Optional<String>>>();
                final List<Kit> onboardableKits =
                        KitUtils.getOnboardableKitsFromKitGroup(kit);
                // Each kit in the group is paired as the result of getLatestKit plus the version
                // installed in the module now, which is absent when it is not installed.
                for (final Kit onboardableKit : onboardableKits) {
                    final Kit latestKit = getLatestKit(onboardableKit);
                    final Optional<String> currentKitVersion =
                            project.installedKitVersion(onboardableKit);
                    kitsWithCurrentVersions.add(new Pair<Kit, Optional<String>>
                            (latestKit, currentKitVersion));
                }
                // Collect Fabric base Kit info.
                if (kit.needsFabricBase()) {
                    // The base kit is paired with its installed version as is, without
                    // getLatestKit, and its repository joins the set passed to the Gradle
                    // onboarder.
                    final Kit baseKit = OnboardingConstants.FABRIC_BASE_KIT;
                    kitsWithCurrentVersions.add(new Pair<Kit, Optional<String>>
                            (baseKit, project.installedKitVersion(baseKit)));
                    kitRepositories.add(baseKit.getRepository());
                }
                // The parser tokenizes the same Gradle code object that the onboarder is given to
                // edit.
                IntelliJGradleOnboarder gradleOnboarder =
                        new IntelliJGradleOnboarder(intellijProject,
                                OnboardingConstants.FABRIC_PLUGIN, kitRepositories,
                                kitsWithCurrentVersions, new GradleParser(new GradleTokenizer(gradleCode.get().getCode())),
                                gradleCode.get());
                onboarders.add(gradleOnboarder);
            }
            // Example: a manifest key equal to the organization's key gives absent, so the
            // manifest onboarder leaves the key alone. A missing or different key is replaced with
            // the organization's.
            Optional<String> apiKeyToOnboard = Optional.of(selectedApiKey);
            if (currentApiKey.isPresent() && currentApiKey.get().equals(selectedApiKey)) {
                // API Key is already set, don't update it.
                apiKeyToOnboard = Optional.absent();
            }
            onboarders.add(new IntelliJManifestOnboarder(manifestProvider, apiKeyToOnboard, Optional.of(kit), true));
            // strings.xml is expected in the same directory as the project's resource file.
            final File stringsXmlFile = new File(androidProject.getResourceFile().getParentFile(), "strings.xml");
            // The first provider opens the module's strings.xml through the IDE. The second builds
            // an in-memory example from a bundled resource and rewraps XML parsing errors as
            // IOException to fit the provider signature. Both use LF separators.
            onboarders.add(KitXmlOnboarderFactory.create(kit,
                    kitAccount,
                    new XmlOnboarder.DefaultModifiableXmlProvider() {
                        @Override
                        public DefaultModifiableXml get() throws IOException {
                            return IntelliJModifiableXmlFactory.create(
                                project.getModule().getProject(), stringsXmlFile, "\n");
                        }
                    },
                    new XmlOnboarder.DefaultModifiableXmlProvider() {
                        @Override
                        public DefaultModifiableXml get() throws IOException {
                            try {
                                return new DefaultModifiableXml(
                                        "strings.xml",
                                        new StubCode(OnboardingExample.STRING_RESOURCE.get()),
                                        DefaultModifiableNode.fromDescriptor(XmlNode.fromInput(
                                            OnboardingExample.STRING_RESOURCE.getStream()),
                                            "\n"));
                            } catch (XMLStreamException e) {
                                throw new IOException(e);
                            }
                        }
                    }));
            onboarders.add(new IntelliJClassOnboarder(manifestProvider,
                project.getModule(), kit, kitAccount));
            onboarders.add(IntelliJWorkspaceChange.getOnboarder(this, project));
            // ProGuard rules are written under the IntelliJ project's base path, not the module's,
            // at a path built from the kit's package name.
            if (kit.isProguardConfigurationPresent()) {
                final String projectRoot = project.getModule().getProject().getBasePath();
                final File destFile = new File(projectRoot, createProguardPath(kit.getPackageName()));
                logD("Writing proguard config for kit: " + kit.getPrettyName() + " to: " + destFile);
                onboarders.add(ProguardConfigWorkspaceChange.getOnboarder(getProguardConfigurationContents(kit), destFile,
                        Optional.absent()));
            }
            // The whole list is wrapped once. Any exception while assembling it is logged and
            // yields absent instead of propagating.
            return Optional.<Onboarder>of(new IntelliJOnboarderReadActionWrapper(new ChainedOnboarder(onboarders)));
        } catch (Exception e) {
            logE("Error creating onboarder for " + project.getName(), e);
            return absent();
        }
    }

    @Override
    public Optional<Onboarder> getBuildPropertiesOnboarder(
                final IntelliJIdeProject project,
                final Set<BuildProperty> propertyValues) {
        // Same task pattern as the callback form of getOnboarder. Absent Gradle code gives absent;
        // otherwise one wrapped GradleBuildPropertiesOnboarder is built from the parsed build
        // script and the requested property values.
        final ReadActionTask<Optional<Onboarder>, Exception> task =
                new ReadActionTask<Optional<Onboarder>, Exception>();
        final Runnable onboarderRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Optional<Onboarder> onboarder = absent();
                    final Optional<Code> gradleCode = project.getGradleCode();
                    if (gradleCode.isPresent()) {
                        final String gradleString = gradleCode.get().getCode();
                        final GradleParser parser =
                                new GradleParser(new GradleTokenizer(gradleString));
                        // Always LF here, because getLineSeparator ignores its argument.
                        final String lineSeparator = getLineSeparator(gradleString);
                        final Onboarder buildPropertiesOnboarder =
                                new IntelliJOnboarderReadActionWrapper(
                                        new GradleBuildPropertiesOnboarder(
                                                gradleCode.get(),
                                                parser,
                                                lineSeparator,
                                                propertyValues));
                        onboarder = Optional.of(buildPropertiesOnboarder);
                    }
                    task.result = onboarder;
                } catch (Exception e) {
                    task.exception = e;
                }
            }
        };
        try {
            return task.run(onboarderRunnable);
        } catch (Exception e) {
            logW("Crashlytics caught an issue building an onboarder", e);
            return Optional.absent();
        }
    }

    @Override
    public void showInfo(String title, String message) {
        // TODO: Implement this.
        logW("IntelliJIDE#showInfo NOT IMPLEMENTED", null);
    }

    @Override
    public void showError(String title, String message, Throwable t) {
        // TODO: Implement this.
        logW("IntelliJIDE#showError NOT IMPLEMENTED", null);
    }

    @Override
    public boolean usesIntellijNaming() {
        return true;
    }

    /**
     * Linear search over the current project list by module equality; returns null when the module
     * is not among them.
     */
    public IntelliJIdeProject findProject(Module module) {
        for (IntelliJIdeProject ideProject : getProjects()) {
            if (ideProject.getModule().equals(module)) {
                return ideProject;
            }
        }
        return null;
    }

    /**
     * Hands this IDE and the delay unchanged to the Android plugin support.
     */
    public void startUploadingDeobfuscationFiles(long delay) {
        _pluginSupport.startUploadingDeobfuscationFiles(this, delay);
    }

    /**
     * Calls postBuild on each affected module's listener in order, and the first false stops the
     * loop and is returned, so later listeners are not called. With no listeners the result is
     * true.
     */
    public boolean postCompileTask(CompileContext context) {
        final List<BuildListener> buildListeners = getBuildHandlers(context);
        for (BuildListener buildListener : buildListeners) {
            if (!buildListener.postBuild()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Mirror of postCompileTask using preBuild: the first false is returned at once and later
     * listeners are skipped.
     */
    public boolean preCompileTask(CompileContext context) {
        final List<BuildListener> buildListeners = getBuildHandlers(context);
        for (BuildListener buildListener : buildListeners) {
            if (!buildListener.preBuild()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the build listeners for the modules affected by a compilation.
     */
    public List<BuildListener> getBuildHandlers(CompileContext context) {
        // Affected modules come from the top-level scope, while user data is read from each
        // sub-scope of a composite scope, or from the scope itself otherwise.
        final CompileScope compileScope = context.getCompileScope();
        final Module[] modules = compileScope.getAffectedModules();

        final List<BuildListener> buildListeners = new LinkedList<BuildListener>();

        Collection<CompileScope> scopes = new LinkedList<CompileScope>();
        if (compileScope instanceof CompositeScope) {
            scopes = ((CompositeScope) compileScope).getScopes();
        } else {
            scopes.add(compileScope);
        }

        // The scan stops at the first scope carrying the release key. Example: scope A holds
        // ANDROID_PROGUARD_CFG_PATH and scope B holds RELEASE_BUILD_KEY, so A then B gives A's
        // path, but B then A leaves the path null.
        Boolean releaseMode = false;
        String proguardConfigName = null;


        for (CompileScope scope : scopes) {
            // Keys are compared by their toString(), so any Key whose string matches counts,
            // whichever instance set it.
            final Map<Key, Object> userData = scope.exportUserData();
            for (Key key : userData.keySet()) {
                String keyString = key.toString();
                if (keyString.equals(RELEASE_BUILD_KEY)) {
                    releaseMode = true;
                } else if (keyString.equals(ANDROID_PROGUARD_CFG_PATH)) {
                    // The value is cast to String, and a later scope's path overwrites an earlier
                    // one until the release key ends the scan.
                    proguardConfigName = (String) userData.get(key);
                }
            }

            if (releaseMode) {
                break;
            }
        }

        // Modules that aren't tracked projects or lack the library produce no listener, so the
        // list may be shorter than the module array or empty.
        for (final Module module : modules) {
            final Optional<BuildListener> buildListener =
                    getBuildListener(module, proguardConfigName);
            if (buildListener.isPresent()) {
                buildListeners.add(buildListener.get());
            }
        }
        return buildListeners;
    }

    /**
     * Turns a manifest read failure into absent with a warning instead of an exception.
     */
    private Optional<ManifestData> getManifestData(IntelliJIdeProject project) {
        final ManifestData manifestData;
        try {
            manifestData = createAndroidProject(project).getManifestData();
        } catch (IOException e) {
            logW("Crashlytics was unable to read the manifest.", e);
            return absent();
        }
        return Optional.of(manifestData);
    }

    /**
     * Gives absent for a module that isn't tracked, whose manifest doesn't show the library, or
     * whose listener setup throws IOException or IllegalArgumentException.
     */
    private Optional<BuildListener> getBuildListener(Module module, String proguardConfigName) {
        try {
            final IntelliJIdeProject ideProject = findProject(module);
            if (ideProject != null
                    && ideProject.hasCrashlytics(getManifestData(ideProject))) {
                return getBuildListener(ideProject, proguardConfigName);
            }
        } catch(IOException e) {
            // Will return absent.
        } catch (IllegalArgumentException e1) {
            // Will return absent.
        }
        return absent();
    }

    private Optional<BuildListener> getBuildListener(IntelliJIdeProject ideProject,
                                                     String proguardConfigName)
            throws IOException {
        if (ideProject.isGradleProject()) {
            final AndroidProject androidProject =
                    createAndroidProject(ideProject);
            if (androidProject != null) {
                return Optional.<BuildListener>of(
                        new AndroidGradleBuildListener(
                                getBuildHandler(androidProject),
                                androidProject,
                                ideProject.getName(),
                                this));
            }
            return absent();
        } else {
            final AndroidProject androidProject = createAndroidProject(ideProject);
            if (androidProject != null) {
                return Optional.<BuildListener>of(
                        new IntelliJBuildListener(
                                getDeobsManager(androidProject),
                                getBuildHandler(androidProject),
                                androidProject,
                                ideProject.getName(),
                                this,
                                proguardConfigName,
                                new File(ideProject.getModule().getModuleFilePath())));
            }
            return absent();
        }
    }

    /**
     * One message bus connection per open project, put by the projectOpened thread and removed by
     * projectClosed or dispose. A concurrent map is used because these run on different threads.
     */
    private final Map<Project, MessageBusConnection> _moduleConnections =
            new ConcurrentHashMap<Project, MessageBusConnection>();

    /**
     * Both callbacks catch exceptions and only log them, so a failure here never reaches the IDE.
     */
    private final ProjectManagerListener _projectManagerListener = new ProjectManagerAdapter() {
        @Override
        public void projectOpened(final Project project) {
            try {
                // The work runs on a new thread so the IDE's open callback returns at once. The
                // thread polls every 300 ms for up to 10 seconds until the project is initialized,
                // then carries on either way; an interrupt is only logged and the wait continues.
                final Thread openThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final long initialTime = System.currentTimeMillis();
                        while (!project.isInitialized()
                                && (System.currentTimeMillis() - initialTime) < 10000) {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                DeveloperTools.logD("Thread interrupted while sleeping");
                            }
                        }

                        logD("Crashlytics was notified that the project was opened."+ project.getProjectFilePath());

                        // Queues a manifest-waiting refresh for the directory that holds the
                        // project file.
                        asyncUpdateWithPath(new File(project.getProjectFilePath()).getParentFile());

                        final MessageBusConnection connection = project.getMessageBus().connect();
                        connection.subscribe(ProjectTopics.MODULES, _moduleListener);
                        // If the project has closed meanwhile, projectClosed may already have
                        // found no entry. The conditional remove takes the entry only if it still
                        // maps to this connection, so the two paths never both disconnect it.
                        _moduleConnections.put(project, connection);
                        if (!project.isOpen() && _moduleConnections.remove(project, connection)) {
                            connection.disconnect();
                        }

                        // A null manager is logged with a synthetic exception so the log carries a
                        // stack trace, and no compile tasks are added.
                        final CompilerManager manager = CompilerManager.getInstance(project);
                        if (manager == null) {
                            logE("Crashlytics was unable to find a compiler manager for this project!",
                                    new RuntimeException("Crashlytics found null compilerManager."));
                        } else {
                            manager.addBeforeTask(_preCompileTask);
                            manager.addAfterTask(_postCompileTask);
                        }
                    }
                });
                openThread.start();
            }
            catch (Exception e) {
                logD("Crashlytics had a problem when a project was opened.");
            }
        }

        @Override
        public void projectClosed(Project project) {
            try {
                // Ends the subscription made when the project was opened.
                final MessageBusConnection connection = _moduleConnections.remove(project);
                // A project opened but not yet subscribed has no entry, and the open thread's own
                // recheck handles that case.
                if (connection != null) {
                    connection.disconnect();
                }

                // Afterwards the project list is refreshed in the background without waiting for
                // any files.
                asyncUpdateProjects();
            } catch (Exception e) {
                logD("Crashlytics had a problem when a project was closed.");
            }
        }
    };
}
