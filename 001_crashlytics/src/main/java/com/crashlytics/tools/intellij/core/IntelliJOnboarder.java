/*
 * Prepares and applies the edits that add the Crashlytics SDK to an IntelliJ Android module.
 * getCodeChanges builds a manifest change, a change that imports the SDK and calls
 * Crashlytics.start(this), and, for Gradle projects, the Gradle changes; commitCodeChanges later
 * applies them on the Swing event thread. The start-call change comes from three PSI visitors that
 * read the chosen Java file: ImportFinder finds where the import goes, StartFinder finds an
 * existing start call or the end of super.onCreate(...), and ClassFinder finds the class body's
 * opening brace. For projects that use neither Gradle nor Maven, updateBuildSystem also queues
 * ClasspathWorker, which ensures a libs directory, copies the SDK jar into it and registers that
 * jar as a module library. ClasspathWorker's steps share its _libsDir and _moduleJarFile fields,
 * so they must run in the order updateClasspath calls them.
 */
package com.crashlytics.tools.intellij.core;

import com.android.tools.idea.gradle.project.GradleProjectImporter;
import com.crashlytics.api.Organization;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.FileBasedSDK;
import com.crashlytics.tools.android.PersistedSDK;
import com.crashlytics.tools.android.SDKManager;
import com.crashlytics.tools.android.onboard.AndroidGradleOnboarder;
import com.crashlytics.tools.android.onboard.AndroidOnboarder;
import com.crashlytics.tools.android.onboard.Code;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.Onboarder;
import com.crashlytics.tools.android.onboard.SdkOnboarder;
import com.crashlytics.tools.android.project.AndroidProject;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.app.onboard.IntellijCode;
import com.crashlytics.tools.utils.FileUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.JavaRecursiveElementVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiImportStatement;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiSuperExpression;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.search.FilenameIndex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

public class IntelliJOnboarder extends AndroidOnboarder implements Onboarder {
    /**
     * Fallback indent of two spaces, used by getTab only when the language yields no indent
     * options.
     */
    private static String DEFAULT_TAB = "  ";
    /**
     * Name of the module library that addJarToLibraryTable creates; every library already carrying
     * this name is removed first, so repeated onboarding leaves a single entry.
     */
    public static String INTELLIJ_CRASHLYTICS_LIBRARY_NAME = "Crashlytics";

    private final IdeProject _project;
    private final IntelliJIDE _ide;
    /**
     * Same API key that is passed to the base class and to _sdkOnboarder; used here to build the
     * manifest directions.
     */
    private final String _selectedApiKey;
    private final SdkOnboarder _sdkOnboarder;

    public IntelliJOnboarder(IntelliJIDE ide, SDKManager sdkManager, IdeProject project, Organization org) throws IOException {
        super(org.getApiKey());
        _selectedApiKey = org.getApiKey();
        _ide = ide;
        _project = project;
        // The SDK onboarder is used only for non-Gradle, non-Maven projects, both to update the
        // build system and to supply the SDK manager that copies the jar.
        _sdkOnboarder = new SdkOnboarder(org.getApiKey(), sdkManager);
    }

    @Override
    public void updateBuildSystem() throws OnboardException {
        if (_ide.isProjectUsingGradle(_project)) {
            return;
        } else if (_ide.isMavenProject(_project)) {
            return;
        } else {
            _sdkOnboarder.updateBuildSystem();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    new ClasspathWorker().updateClasspath();
                }
            });
        }
    }

    /**
     * Queues a re-import of the module's project behind any work already on the event thread;
     * called by commitCodeChanges, so it runs after the queued code edits.
     */
    private void resyncGradle() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    GradleProjectImporter gradleProjectImporter = GradleProjectImporter.getInstance();
                    gradleProjectImporter.reImportProject(_ide.getModule(_project).getProject(),null);
                    DeveloperTools.logD("Refreshed Gradle Build script for project..");
                } catch (Throwable t) {
                    // The Gradle importer may be unavailable; log and continue.
                    DeveloperTools.logW("No gradle importer found.", t);
                }
            }
        });
    }

    @Override
    public List<CodeChange> getCodeChangeDirections() throws OnboardException {
        // Gradle projects get three directions and others two, always with the manifest first and
        // the Java change second.
        if (_ide.isProjectUsingGradle(_project)) {
            return Arrays.asList(
                    createDefaultManifestChanges(_selectedApiKey),
                    createDefaultJavaChanges(),
                    createDefaultBuildGradleChanges()
            );
        }
        return Arrays.asList(
                createDefaultManifestChanges(_selectedApiKey),
                createDefaultJavaChanges()
        );
    }

    @Override
    public List<CodeChange> getCodeChanges() throws OnboardException {
        // Runnable.run cannot throw the checked OnboardException, so the runnable reports back
        // through the task's exception and result fields instead; after a failure, result is set
        // to null.
        ReadActionTask<List<CodeChange>,OnboardException> task =
            new ReadActionTask<List<CodeChange>,OnboardException>();
        return task.run(new Runnable() {
            public void run() {
                List<CodeChange> changes = null;
                try {
                    if(_ide.isProjectUsingGradle(_project)) {
                        AndroidGradleOnboarder onboarder = _ide.getGradleOnboarderOrNull(_project);
                        // A Gradle project with no Gradle onboarder is treated as an error rather
                        // than falling back to the two-change list.
                        if (onboarder == null) {
                            throw new OnboardException("Crashlytics could not find a Gradle onboarder for this project.");
                        }
                        // Changes are listed in the order they are meant to be applied: manifest,
                        // start call, then Gradle.
                        changes = Arrays.asList(
                                createManifestChange(),
                                createStartCrashlyticsChange(),
                                onboarder.getGradleCodeChanges());
                    } else {
                        changes = Arrays.asList(
                                createManifestChange(),
                                createStartCrashlyticsChange());
                    }
                } catch (OnboardException ex) {
                    task.exception = ex;
                }
                task.result = changes;
            }
        });

    }

    @Override
    public CodeChange createManifestChange() throws OnboardException {
        VirtualFile targetFile = null;
        try {
            targetFile = LocalFileSystem.getInstance().findFileByIoFile(this.getManifestFile());
        } catch (ManifestData.ManifestIOException e) {
            throw new OnboardException(e.getMessage(), e);
        }
        // The manifest change targets the manifest's virtual file within the module's project.
        IntellijCode code = new IntellijCode(targetFile, this._ide.getModule(_project).getProject());
        List<CodeChange.BlockChange> blockChangesToManifest = null;
        try {
            // Any exception from building the manifest edits, checked or unchecked, is wrapped so
            // callers see only OnboardException.
            blockChangesToManifest = this.getBlockChanges();
        } catch (Exception e) {
            throw new OnboardException("Crashlytics could not retrieve changes to the manifest!", e);
        }
        CodeChange manifestChange = new CodeChange("Android Manifest", code, blockChangesToManifest);
        return manifestChange;
    }

    @Override
    public String getManifestString() throws ManifestData.ManifestIOException {
        try {
            // The original IOException is not attached; only a fixed message reaches the caller.
            return _ide.fileToString(getManifestFile());
        } catch (IOException e) {
            throw new ManifestData.ManifestIOException("Crashlytics could not read the manifest.");
        }
    }

    @Override
    public ManifestData getManifestData() throws ManifestData.ManifestIOException {
        try {
            return getAndroidProject().getManifestData();
        } catch (IOException e) {
            throw new ManifestData.ManifestIOException("Crashlytics could not retrieve the manifest data from the android project.");
        }
    }

    @Override
    public InputStream getManifestStream() throws ManifestData.ManifestIOException {
        // getBytes uses the platform default charset to turn the manifest text back into bytes.
        return new ByteArrayInputStream(this.getManifestString().getBytes());
    }

    @Override
    public File getManifestFile() throws ManifestData.ManifestIOException {
        try {
            return getAndroidProject().getManifestFile();
        } catch (IOException e) {
            throw new ManifestData.ManifestIOException("Crashlytics could not retrieve the manifest file from the android project.");
        }
    }

    @Override
    public AndroidProject getAndroidProject() throws IOException {
        // Nothing is cached in this class, so each manifest accessor asks _ide to create the
        // Android project again.
        return _ide.createAndroidProject(_project);
    }

    /**
     * Returns one indent unit for generated code, from a new settings object built for the file's
     * language rather than read from the project. A tab character wins; otherwise TAB_SIZE spaces
     * are used, so a size of 4 gives four spaces, and a size of zero or less gives an empty
     * string.
     */
    public String getTab(PsiFile file) {
        String tab = DEFAULT_TAB;
        CommonCodeStyleSettings commonCodeStyleSettings = new CommonCodeStyleSettings(file.getLanguage());
        commonCodeStyleSettings.initIndentOptions();
        CommonCodeStyleSettings.IndentOptions indentOptions = commonCodeStyleSettings.getIndentOptions();
        if (indentOptions!=null) {
            if(indentOptions.USE_TAB_CHARACTER) {
                tab = "\t";
            } else if (indentOptions.TAB_SIZE > 0) {
                char[] repeat = new char[indentOptions.TAB_SIZE];
                Arrays.fill(repeat, ' ');
                tab = new String(repeat);
            } else {
                tab = "";
            }
        }
        return tab;
    }

    /**
     * Puts the SDK jar on a plain module's classpath in three steps that each depend on the one
     * before: locate or create libs, copy the jar and find it, then register it.
     */
    private class ClasspathWorker {
        // VFS
        private VirtualFile _libsDir;
        /**
         * Virtual file of the copied crashlytics.jar; null until copyJarFile finds it, and read by
         * addJarToLibraryTable.
         */
        private VirtualFile _moduleJarFile;

        public void updateClasspath() {
            Module mod = _ide.getModule(_project);
            // The module directory is taken as the folder that holds the module file.
            VirtualFile modDir = mod.getModuleFile().getParent();
            for (VirtualFile child : modDir.getChildren()) {
                // Only a direct child named exactly "libs" counts; the match is case-sensitive.
                if (child.getName().equals("libs")) {
                    _libsDir = child;
                    break;
                }
            }

            if (_libsDir == null) {
                // Creating a directory changes the virtual file system, so it runs inside a write
                // action.
                ApplicationManager.getApplication().runWriteAction(
                        new Runnable() {
                            public void run() {
                                try {
                                    createLibDir();
                                } catch (IOException ex) {
                                    throw new RuntimeException(ex);
                                }
                            }
                        }
                );
            }

            // Each step runs in its own write action on the calling thread. If copying throws, the
            // RuntimeException leaves updateClasspath, and neither library registration nor the
            // build ID step runs.
            ApplicationManager.getApplication().runWriteAction(new Runnable() {
                @Override
                public void run() {
                    try {
                        copyJarFile();
                    } catch (Throwable ex) {
                        throw new RuntimeException(ex);
                    }
                }
            });
            ApplicationManager.getApplication().runWriteAction(new Runnable() {
                @Override
                public void run() {
                    ClasspathWorker.this.addJarToLibraryTable();
                }
            });

            ApplicationManager.getApplication().runWriteAction(new Runnable() {
                @Override
                public void run() {
                    _ide.addBuildIDToIdeProject(_project);
                }
            });
        }

        /**
         * Re-checks _libsDir so it never creates a second directory. After a synchronous,
         * recursive refresh of the module directory, the new directory is looked up again through
         * its parent.
         */
        private void createLibDir() throws IOException {
            VirtualFile modDir = _ide.getModule(_project).getModuleFile().getParent();
            if (_libsDir == null) {
                try {
                    _libsDir = LocalFileSystem.getInstance().createChildDirectory(null, modDir, "libs");
                    modDir.refresh(false, true);
                    // Look the new directory up again through its parent after the refresh
                    _libsDir = modDir.findChild("libs");
                    DeveloperTools.logD("Created libs dir: " + _libsDir);
                } catch (IOException ex) {
                    throw new RuntimeException("Could not create libs directory in " + modDir, ex);
                }
            }
        }

        /**
         * Copies the cached SDK jar for the selected API key and then waits for the virtual file
         * system to see it. When the project has no SDK jar yet, the target becomes
         * crashlytics.jar inside _libsDir. Whatever the copy reports, the lookup below always
         * looks for crashlytics.jar in _libsDir.
         */
        private void copyJarFile() throws IOException {
            // See also: SdkOnboarder and SdkManager
            PersistedSDK projectSdk = _ide.getProjectCrashlyticsSDK(_project);
            if (!projectSdk.exists()) {
                DeveloperTools.logD("Crashlytics JAR was not found in project: " + _project.getName());
                projectSdk =
                        new FileBasedSDK(
                                new File(_libsDir.getCanonicalPath(), "crashlytics.jar"));
            }
            // A false result is only logged; the lookup below decides whether the step fails.
            boolean copied = _sdkOnboarder.getSdkManager().copyCachedSDK(
                    getSelectedApiKey(),
                    projectSdk);
            if (copied) {
                DeveloperTools.logD("Updated SDK at: " + projectSdk.getLocation().getAbsolutePath());
                _libsDir.refresh(false, true);
            } else {
                DeveloperTools.logW("Did not update SDK at: " + projectSdk.getLocation().getAbsolutePath(), null);
            }
            _moduleJarFile = _libsDir.findChild("crashlytics.jar");
            int counter = 0;
            // Polls at most seven times, refreshing libs and sleeping 250 ms each round, about
            // 1.75 seconds in all. The sleep follows the lookup even in the round that finds the
            // file.
            while (_moduleJarFile == null && counter < 7) {
                counter++;
                _libsDir.refresh(false, true);
                _moduleJarFile = _libsDir.findChild("crashlytics.jar");
                try {
                    DeveloperTools.logD("Waiting for crashlytics.jar to be copied to " + _libsDir);
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                    DeveloperTools.logE("Crashlytics was interrupted while waiting for crashlytics.jar to be copied to " + _libsDir, ex);
                    // Restores the interrupt flag and stops polling; a jar still unseen then fails
                    // below.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (_moduleJarFile == null) {
                throw new IOException("Unable to copy crashlytics.jar to " + _libsDir); }
            DeveloperTools.logD("Completed SDK JAR file update for project: " + _project.getName());
        }

        /**
         * Replaces every module library named INTELLIJ_CRASHLYTICS_LIBRARY_NAME with one library
         * whose CLASSES root is the jar's root. Matches are collected first and removed
         * afterwards. Commits run innermost first: the library, then the module library table,
         * then the root model.
         */
        void addJarToLibraryTable() {
            DeveloperTools.logD("Starting to add SDK JAR to library table.");
            // The library root must be the jar's root inside the jar file system, not the local
            // file itself.
            VirtualFile crashJar = JarFileSystem.getInstance().getJarRootForLocalFile(_moduleJarFile);
            ModifiableRootModel rootModel =
                ModuleRootManager.getInstance(_ide.getModule(_project)).getModifiableModel();
            LibraryTable.ModifiableModel libraryModel = rootModel.getModuleLibraryTable().getModifiableModel();

            LinkedList<Library> librariesToRemove = new LinkedList<Library>();
            for (Library lib : libraryModel.getLibraries()) {
                if (lib!=null && INTELLIJ_CRASHLYTICS_LIBRARY_NAME.equals(lib.getName()) ) {
                    librariesToRemove.add(lib);
                }
            }
            for (Library lib : librariesToRemove) {
                libraryModel.removeLibrary(lib);
            }

            Library crashLib = libraryModel.createLibrary(INTELLIJ_CRASHLYTICS_LIBRARY_NAME);
            Library.ModifiableModel crashMod = crashLib.getModifiableModel();
            crashMod.addRoot(crashJar, OrderRootType.CLASSES);
            crashMod.commit();

            libraryModel.commit();
            rootModel.commit();
            DeveloperTools.logD("Finished adding SDK JAR to library table.");
        }
    }

    /**
     * Builds the edit that adds the import and start call to either the main activity or the
     * application class, both taken from the manifest. A failed lookup of the main activity's file
     * is never caught, so it always ends the method. A failed lookup of the application class is
     * rethrown only when the main activity produced no changes; otherwise it is just logged.
     */
    @Override
    protected CodeChange createStartCrashlyticsChange() throws OnboardException {
        ManifestData data;
        try {
            data = getManifestData();
        } catch (ManifestData.ManifestIOException e) {
            throw new OnboardException(e.getMessage(), e);
        }

        //MAIN ACTIVITY
        String mainActivitityClass = data.getMainActivity();
        PsiJavaFile mainActivityJavaFile = null;
        List<CodeChange.BlockChange> mainActivityChanges = null;
        if (mainActivitityClass != null) {
            mainActivityJavaFile = getClassFile(mainActivitityClass);
            mainActivityChanges = getChanges(mainActivityJavaFile, mainActivitityClass, true);
        }

        //APPLICATION CLASS
        String applicationClass = data.getApplicationClass();
        PsiJavaFile applicationJavaFile = null;
        List<CodeChange.BlockChange> applicationChanges = null;
        if (applicationClass != null) {
            try {
                applicationJavaFile = getClassFile(applicationClass);
            } catch (OnboardException e) {
                if (mainActivityChanges == null) {
                    throw e;
                }
                DeveloperTools.logW("Could not find application class file: " + applicationClass, e);
            }
            if (applicationJavaFile != null) {
                applicationChanges = getChanges(applicationJavaFile, applicationClass, false);
            }
        }

        //SELECT FILE TO USE:
        // Prefer the main activity unless the application class needs no changes.
        // If neither class is declared, throw an exception.
        PsiJavaFile selectedFile;
        List<CodeChange.BlockChange> selectedInsertions;
        // Worked cases: activity needs 2 edits and application needs 0, so the application is
        // chosen and the change is empty; both need edits, so the activity is chosen; no main
        // activity, so the application is chosen.
        if (mainActivityChanges != null
                && (applicationChanges == null || applicationChanges.size() != 0)) {
            selectedFile = mainActivityJavaFile;
            selectedInsertions = mainActivityChanges;
        } else if (applicationChanges != null) {
            selectedFile = applicationJavaFile;
            selectedInsertions = applicationChanges;
        } else {
            throw new OnboardException("Crashlytics could not find a place to add Crashlytics.start()");
        }

        File ioFile = null;
        try {
            // The selected source must exist on disk, because its file name becomes the change
            // title.
            ioFile = getFile(selectedFile);
        } catch (FileNotFoundException ex) {
            throw new OnboardException("Could not locate physical file: " + selectedFile);
        }

        VirtualFile virtualFile = selectedFile.getVirtualFile();
        IntellijCode code = new IntellijCode(virtualFile, _ide.getModule(_project).getProject());
        return new CodeChange(ioFile.getName(), code, selectedInsertions);
    }

    /**
     * Returns the insertions for one Java file, import first and then the start call. Both offsets
     * are measured on the unchanged text. An offset of 0 counts as not found, just like -1. When
     * no super.onCreate call is found inside a matching onCreate, a whole onCreate method is
     * inserted right after the class's opening brace instead.
     */
    private List<CodeChange.BlockChange> getChanges(PsiJavaFile javaFile, String startClass, boolean isActivity) throws OnboardException {
        DeveloperTools.logD("Getting changes for: " + javaFile.getName() + " " + startClass);
        List<CodeChange.BlockChange> insertions = new LinkedList<CodeChange.BlockChange>();

        //IMPORT CHANGES
        ImportFinder importFinder = new ImportFinder();
        javaFile.accept(importFinder);
        if (!importFinder._importExists) {
            if (importFinder._offset > 0) {
                String insertLine = "import com.crashlytics.android.Crashlytics;\n";
                insertions.add(new CodeChange.Insertion(importFinder._offset, insertLine));
            } else {
                throw new OnboardException("Could not find location for import in " + startClass);
            }
        }

        //START IN ONCREATE
        StartFinder startFinder = new StartFinder(startClass);
        javaFile.accept(startFinder);
        if(!startFinder._callExists) {
            if(startFinder._offset > 0) {
                // Puts the call on a new line with the indentation of super.onCreate(...); for
                // example, with eight spaces the call lines up under that statement.
                String insertLine = "\n" + startFinder._leadingWhitespace + "Crashlytics.start(this);\n";
                insertions.add(new CodeChange.Insertion(startFinder._offset, insertLine));
            } else {
                //TODO: Consider Refactoring the ClassFinder into a onCreateMethodExists() boolean method
                ClassFinder classFinder = new ClassFinder(startClass);
                javaFile.accept(classFinder);
                // The fallback needs the class itself; without it, there is no brace to insert
                // after.
                if(!classFinder._classExists) {
                    throw new OnboardException("Crashlytics could not find the class to insert Crashlytics.start(this) : " + startClass);
                }
                String tab = getTab(javaFile);
                String insertLine = buildCrashlyticsInitializationMethod(tab, isActivity);
                insertions.add(new CodeChange.Insertion(classFinder._offset, insertLine));
            }
        }

        return insertions;
    }

    private String buildCrashlyticsInitializationMethod(String tab, boolean isActivity) {
        if(isActivity) {
            StringBuilder builder = new StringBuilder();
            builder.append("\n");
            builder.append(String.format("%s@Override\n", tab));
            builder.append(String.format("%spublic void onCreate(Bundle savedInstanceState) {\n", tab));
            builder.append(String.format("%s%ssuper.onCreate(savedInstanceState);\n", tab, tab));
            builder.append(String.format("%s%sCrashlytics.start(this);\n", tab, tab));
            builder.append(String.format("%s}\n", tab));
            return builder.toString();
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("\n");
            builder.append(String.format("%s@Override\n", tab));
            builder.append(String.format("%spublic void onCreate() {\n", tab));
            builder.append(String.format("%s%ssuper.onCreate();\n", tab, tab));
            builder.append(String.format("%s%sCrashlytics.start(this);\n", tab, tab));
            builder.append(String.format("%s}\n", tab));
            return builder.toString();
        }
    }

    private File getFile(PsiJavaFile javaFile) throws FileNotFoundException {
        // Resolves the PSI file's canonical path to a java.io.File and fails if nothing exists
        // there on disk.
        File ioFile = new File(javaFile.getVirtualFile().getCanonicalPath());
        if (!ioFile.exists()) {
            throw new FileNotFoundException("Could not file file. " + javaFile);
        }
        return ioFile;
    }

    /**
     * Finds the source file by file name alone within the module's content scope: the name is
     * whatever FileUtils.unqualifiedClassname returns, plus ".java". The package is not checked,
     * so two classes with the same simple name in different packages make the lookup fail as a
     * duplicate, and no match fails too.
     */
    public PsiJavaFile getClassFile(String startClass) throws OnboardException {
        Module mod = _ide.getModule(_project);
        String filename = (FileUtils.unqualifiedClassname(startClass)) + ".java";
        PsiFile[] files =
            FilenameIndex.getFilesByName(
                    mod.getProject(), filename, mod.getModuleContentScope());
        if (files.length == 0) {
            throw new OnboardException("Could not find file for start class: " + startClass);
        }
        if (files.length > 1) {
            throw new OnboardException("Found more than one " + filename);
        }
        DeveloperTools.logD("Found .java file for: " + startClass + " " + files[0].getClass());
        PsiJavaFile javaFile = (PsiJavaFile) files[0];
        return javaFile;
    }

    @Override
    public String getLineSeparator(File source) {
        // Always "\n", whatever the source file uses.
        return "\n";
    }

    @Override
    public void commitCodeChanges(final List<CodeChange> changes)  {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                for (CodeChange change : changes) {
                    CommitChangeRunnable runnable = new CommitChangeRunnable(change);
                    runnable.run();
                }
            }
        });
        if (_ide.isProjectUsingGradle(_project)) {
            resyncGradle();
        }
    }

    /**
     * Run directly inside the loop rather than on its own thread. A failure is logged, and the
     * next change is still applied.
     */
    private static class CommitChangeRunnable implements Runnable {
        private final CodeChange _changes;

        public CommitChangeRunnable(CodeChange insertions) {
            _changes = insertions;
        }

        @Override
        public void run() {
            try {
                DeveloperTools.logD("Applying code changes: " + _changes.getPrettyTitle());
                _changes.applyChange(_changes.getTarget());
            } catch (Code.CodeModificationException e) {
                // The same message is logged whichever change failed, not only for the manifest.
                DeveloperTools.logE("Failed to modify manifest correctly", e);
            }
        }
    }

    /**
     * Scans a Java file for three results: _callExists is true when any Crashlytics.start call
     * appears anywhere in the file; _offset is the end of the super.onCreate(...) statement in the
     * target class's onCreate; _leadingWhitespace is that statement's indentation. _offset stays
     * -1 when no such statement is found.
     */
    private class StartFinder extends JavaRecursiveElementVisitor {
        boolean _callExists = false;
        int _offset = -1;
        String _leadingWhitespace = null;
        private final String _classname;

        public StartFinder(String classname) {
            _classname = classname;
        }

        /**
         * Once the whitespace is set, later super expressions are ignored, so the first
         * super.onCreate wins. Each super expression first sets the offset to its own end; if no
         * onCreate identifier follows it, the offset goes back to -1 and the search continues into
         * its children.
         */
        private JavaElementVisitor superOnCreateFinder = new JavaRecursiveElementVisitor() {
            @Override
            public void visitSuperExpression(PsiSuperExpression expression) {
                if (_leadingWhitespace != null) {
                    return;
                }
                _offset = expression.getTextOffset() + expression.getTextLength();
                //Look for onCreate call immediately following super
                for (PsiElement sibling = expression.getNextSibling(); sibling != null; sibling = sibling.getNextSibling()) {
                    if (sibling instanceof PsiIdentifier && ((PsiIdentifier) sibling).getText().equals("onCreate")) {
                        // Going three levels up from the identifier passes the reference and the
                        // call and reaches the enclosing statement, so the offset falls after the
                        // semicolon.
                        PsiElement fullExpression = sibling.getParent().getParent().getParent();
                        _offset = fullExpression.getTextOffset() + fullExpression.getTextLength();

                        // Get the leading whitespace of super.onCreate()
                        PsiElement prevEl = fullExpression.getPrevSibling();
                        if (prevEl != null && (prevEl instanceof PsiWhiteSpace)) {
                            // Only the line breaks are removed, so "\n        " becomes eight
                            // spaces of indentation.
                            _leadingWhitespace = prevEl.getText().replaceAll("\n", "");
                        } else {
                            _leadingWhitespace = "        ";
                        }

                        //FOUND IT! No need to keep looking...
                        return;
                    }
                }
                _offset = -1;
                super.visitSuperExpression(expression);
            }
        };

        @Override
        public void visitMethodCallExpression(PsiMethodCallExpression expression) {
            // Matching is by text only, so any arguments count; a matched call's children are not
            // searched.
            String expText = expression.getMethodExpression().getText();
            if (!expText.equals("Crashlytics.start")
                    && !expText.equals("com.crashlytics.android.Crashlytics.start")) {
                super.visitMethodCallExpression(expression);
            } else {
                _callExists = true;
            }
        }

        @Override
        public void visitMethod(PsiMethod method) {
            // The containing class's qualified name must equal the class name exactly, so a simple
            // name never matches here, although ClassFinder accepts one.
            if (method.getName().equals("onCreate")
                    && _classname.equals(method.getContainingClass().getQualifiedName())) {
                method.accept(superOnCreateFinder);
            }
            // Recursion continues after the onCreate check, so start calls in every method and
            // nested class are still seen.
            super.visitMethod(method);
        }
    }

    /**
     * Finds the first class whose qualified or simple name equals the given name and records the
     * offset just past its opening brace; a matching class is not searched further.
     */
    private class ClassFinder extends JavaRecursiveElementVisitor {
        boolean _classExists = false;
        int _offset = -1;
        String _unqualifiedClassName = null;
        private final String _classname;

        public ClassFinder(String classname) {
            _classname = classname;
        }

        @Override
        public void visitClass(PsiClass psiClass) {
            if (psiClass.getQualifiedName().equals(_classname)
                    || psiClass.getName().equals(_classname)) {
                _classExists = true;
                _unqualifiedClassName = psiClass.getName();

                PsiElement leftBrace = psiClass.getLBrace();
                int leftBracePos = leftBrace.getTextOffset();
                _offset = leftBracePos + 1;
            } else {
                super.visitClass(psiClass);
            }
        }
    }

    /**
     * Sets _importExists when the SDK import is present. Otherwise it keeps the import list sorted
     * by taking the start of the first import that sorts after the SDK name: com.google.x comes
     * after it, since 'g' is greater than 'c'. When no import sorts after it, the offset goes one
     * character past the end of the last import. A file with no imports leaves -1.
     */
    private class ImportFinder extends JavaRecursiveElementVisitor {
        boolean _importExists = false;
        int _offset = -1;

        @Override public void visitImportStatement(PsiImportStatement statement) {
            if (statement.getQualifiedName().equals("com.crashlytics.android.Crashlytics")) {
                _importExists = true;
            } else {
                // Only the first position found is kept; a later match of the SDK import still
                // sets the flag, and then no insertion is made.
                if (_offset == -1) {
                    if (statement.getQualifiedName().compareTo("com.crashlytics.android.Crashlytics") > 0) {
                        _offset = statement.getTextOffset();
                    } else if (statement.getNextSibling() == null) {
                        _offset = statement.getTextOffset() + statement.getTextLength() + 1;
                    }
                }
                super.visitImportStatement(statement);
            }
        }
    }
}
