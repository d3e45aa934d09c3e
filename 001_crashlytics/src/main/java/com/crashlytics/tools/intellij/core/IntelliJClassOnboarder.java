/*
 * Works out the source edits that insert or upgrade the SDK start call in an Android project, plus
 * the matching imports, using IntelliJ PSI. getCodeChanges reads the manifest and locates the main
 * activity and Application class files with getClassFile. It collects import and start-call
 * changes for each through getChanges, then picks one file with getChangesViaManifest and wraps
 * its edits in a single CodeChange. Start calls are found by StartFinder and compared as text
 * against the command built by buildStartCommand. Edits are offset-based insertions and deletions,
 * so every offset comes from the unedited file.
 */
package com.crashlytics.tools.intellij.core;

import com.crashlytics.api.TwitterToken;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.SDKManager;
import com.crashlytics.tools.android.onboard.ClassOnboarder;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.HasChange;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.onboard.TwitterAuthCodeBlockFactory;
import com.crashlytics.tools.android.onboard.WorkspaceChange;
import com.crashlytics.tools.android.onboard.kits.KitUtils;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.android.project.ManifestProvider;
import com.crashlytics.tools.ide.app.onboard.IntellijCode;
import com.crashlytics.tools.utils.FileUtils;
import com.crashlytics.tools.utils.Pair;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.search.FilenameIndex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Creates and runs a ClassOnboarder with IntelliJ IDE's handling for classes.
 */
@SuppressWarnings("LawOfDemeter")
public class IntelliJClassOnboarder extends ClassOnboarder {

  /**
   * Fallback indent, used by getTab only when the code style returns no indent options.
   */
  private static final String DEFAULT_TAB = "  ";

  private final ManifestProvider _manifestProvider;
  private final IntelliJIDE _ide;
  private final IntelliJIdeProject _ideProject;
  private final SDKManager _sdkManager;
  private final String _apiKeyToOnboard;
  private final Kit _kit;

  /**
   * Holds one file's block changes and whether a start call there already matched the expected
   * text or a legacy Crashlytics start was found. getChangesViaManifest uses that flag to prefer
   * the main activity.
   */
  private class IntelliJOnboarding {
    ImmutableList<CodeChange.BlockChange> changes;
    boolean sdkAlreadyInitialized;

    public IntelliJOnboarding(ImmutableList<CodeChange.BlockChange> changes,
        boolean sdkAlreadyInitialized) {
      this.changes = changes;
      this.sdkAlreadyInitialized = sdkAlreadyInitialized;
    }
  }

  public IntelliJClassOnboarder(
      ManifestProvider manifestProvider,
      IntelliJIDE ide,
      IntelliJIdeProject intellijIdeProject,
      String apiKeyToOnboard,
      SDKManager sdkManager,
      Kit kit,
      Optional<TwitterToken> twitterApp,
      boolean hasKitsEnabled
  ) {
    super(kit, hasKitsEnabled, twitterApp);

    _manifestProvider = manifestProvider;
    _ide = ide;
    _ideProject = intellijIdeProject;
    _apiKeyToOnboard = apiKeyToOnboard;
    _sdkManager = sdkManager;
    _kit = kit;
  }

  /**
   * Returns a single CodeChange for the chosen file. Any lookup failure, whether manifest,
   * physical file or document, is raised as an OnboardException, so no partial edit is returned.
   */
  @Override
  public List<CodeChange> getCodeChanges() throws OnboardException {
    ManifestData data;
    try {
      data = _manifestProvider.getManifestData();
    } catch (ManifestData.ManifestIOException e) {
      // Rewraps the manifest read error so callers only have to handle OnboardException.
      throw new OnboardException(e.getMessage(), e);
    }
    Pair<PsiJavaFile, ImmutableList<CodeChange.BlockChange>> changes = getChangesViaManifest(data);
    File ioFile;
    try {
      // Checks that the PSI file still has a real file on disk; that file's name labels the
      // CodeChange.
      ioFile = getFile(changes.fst);
    } catch (FileNotFoundException e) {
      throw new OnboardException("Could not locate physical file: " + changes.fst);
    }
    VirtualFile virtualFile = changes.fst.getVirtualFile();
    Document document;

    try {
      document = IntelliJUtils.virtualFileToDocument(virtualFile);
    } catch (IOException e) {
      throw new OnboardException("Could not locate physical file: " + ioFile);
    }

    // The edits are applied through the editor Document of the same VirtualFile, within the
    // module's project.
    IntellijCode code = new IntellijCode(virtualFile, document, _ideProject.getModule().getProject());
    return Collections.singletonList(new CodeChange(ioFile.getName(), code, changes.snd));
  }

  @Override
  public List<WorkspaceChange> getWorkspaceChanges() {
    return Collections.singletonList(
        new IntelliJWorkspaceChange(_apiKeyToOnboard, _sdkManager, _ide,
            _ideProject));
  }

  /**
   * Return a file and the list of changes made to that file.
   */
  private Pair<PsiJavaFile, ImmutableList<CodeChange.BlockChange>> getChangesViaManifest(
      ManifestData data) throws OnboardException {

    PsiJavaFile mainActivityJavaFile = null;
    IntelliJOnboarding mainActivityChanges = null;
    String mainActivityClass = data.getMainActivity();
    if (mainActivityClass != null) {
      mainActivityJavaFile = getClassFile(mainActivityClass);
      mainActivityChanges = getChanges(mainActivityJavaFile, mainActivityClass, true);
    }
    PsiJavaFile applicationJavaFile = null;
    IntelliJOnboarding applicationChanges = null;
    String applicationClass = data.getApplicationClass();
    if (applicationClass != null) {
      applicationJavaFile = getClassFile(applicationClass);
      applicationChanges = getChanges(applicationJavaFile, applicationClass, false);
    }
    PsiJavaFile selectedFile;
    IntelliJOnboarding selectedChanges;
    // Rule for choosing the file: use the main activity when the SDK is already initialized there,
    // or when the manifest names no Application class. Otherwise use the Application class. For
    // example, with both classes present and no start call anywhere, the Application class is
    // edited.
    if ((mainActivityChanges != null && mainActivityChanges.sdkAlreadyInitialized)
        || applicationChanges == null) {
      // Reached only when the manifest names neither a main activity nor an Application class.
      if (mainActivityChanges == null) {
        throw new OnboardException(
            "Crashlytics could not find a place to add " + OnboardingConstants.startClass(
                hasKitsEnabled()) + ".start()");
      }
      selectedFile = mainActivityJavaFile;
      selectedChanges = mainActivityChanges;
    } else {
      selectedFile = applicationJavaFile;
      selectedChanges = applicationChanges;
    }
    return Pair.pairOf(selectedFile, selectedChanges.changes);
  }

  /**
   * A set, so an import requested by both the kit and the Twitter block appears once.
   */
  private Set<String> getImportStrings() {
    Set<String> importStrings = new HashSet<String>();
    importStrings.addAll(KitUtils.importsForKits(_kit, hasKitsEnabled()));
    if (isTwitterOnboardingEnabled()) {
      importStrings.addAll(TwitterAuthCodeBlockFactory.getImports());
    }

    return importStrings;
  }

  /**
   * Gives the first index at which the two strings differ, or the shorter length if one is a
   * prefix of the other. For example, "foo(a, b);" against "foo(a);" gives 5, and "abc" against
   * "abcd" gives 3.
   */
  private static int divergenceIndex(String str1, String str2) {
    if (str1.equals(str2)) {
      // Identical strings also yield 0, the same as a difference at the first character.
      return 0;
    }
    int len = Math.min(str1.length(), str2.length());
    for (int i = 0; i < len; i++) {
      if (str1.charAt(i) != str2.charAt(i)) {
        return i;
      }
    }
    return len;
  }

  /**
   * Return the changes needed in the given file and whether the SDK is already started there.
   *
   * @param javaFile an {@link com.intellij.psi.PsiJavaFile}
   * @param className The fully qualified name of the className
   * @param isActivity Whether this java file is an activity
   */
  private IntelliJOnboarding getCodeChanges(
      PsiJavaFile javaFile, String className, boolean isActivity
  ) throws OnboardException {

    ImmutableList.Builder<CodeChange.BlockChange> changeList = new ImmutableList.Builder<CodeChange.BlockChange>();
    boolean startMethodFound = false;

    // Is the className an actual file?
    ClassFinder classFinder = new ClassFinder(className);
    javaFile.accept(classFinder);
    if (!classFinder.classExists()) {
      throw new OnboardException("Crashlytics could not find the class '" + className
          + "' to insert the start() command into.");
    }
    String tab = getTab(javaFile);

    // Handle removal of the legacy Crashlytics kitUtils start command
    String context = "this";
    // Only for the Crashlytics kit with kits enabled: a legacy start call is deleted, and its
    // first argument is kept as the context for the new call.
    if (hasKitsEnabled() && _kit.isSameArtifact(OnboardingConstants.CRASHLYTICS_KIT)) {
      StartFinder crashlyticsStart = new StartFinder(
          className,
          OnboardingConstants.LEGACY_CRASHLYTICS_KIT.getKitClass().getClassName(),
          OnboardingConstants.startMethod(false)
      );
      javaFile.accept(crashlyticsStart);
      if (!crashlyticsStart.getArguments().isEmpty()) {
        context = crashlyticsStart.getArguments().get(0);
      }

      // Finding the legacy call counts as already initialized, and its whole expression text is
      // deleted at FORCED_UPGRADE priority.
      if (crashlyticsStart.callExists()) {
        startMethodFound = true;
        changeList.add(
            new CodeChange.Deletion(
                crashlyticsStart.getOffset(),
                crashlyticsStart.getOffset() + crashlyticsStart.getExpression().length(),
                HasChange.ChangePriority.FORCED_UPGRADE
            )
        );
      }
    }

    // Check start() command
    StartFinder startFinder = new StartFinder(
        className,
        OnboardingConstants.startClass(hasKitsEnabled()),
        OnboardingConstants.startMethod(hasKitsEnabled())
    );
    javaFile.accept(startFinder);

    List<String> arguments = Lists.newLinkedList();
    arguments.addAll(startFinder.getArguments());

    // The first existing argument becomes the context. remove(Object) drops its first equal
    // occurrence, which is index 0, so only the extra arguments go on to buildStartCommand.
    if (!startFinder.getArguments().isEmpty()) {
      context = startFinder.getArguments().get(0);
      arguments.remove(context);
    }


    // Build the start command we expect
    String start = buildStartCommand(
        _kit,
        arguments,
        context
    );
    // An exact text match means nothing more is needed, and only the legacy deletion, if any, is
    // returned.
    if (startFinder.callExists() && startFinder.getExpression().equals(start)) {
      startMethodFound = true;
      return new IntelliJOnboarding(changeList.build(), startMethodFound);
    }

    // Special case for if TwitterAuthCodeBlockFactory predefined commands
    if (_kit.isSameArtifact(OnboardingConstants.TWITTER_KIT)) {
      String startWithTwitter = buildStartCommand(
          OnboardingConstants.TWITTER_KIT,
          arguments,
          context
      );

      // The Twitter declarations are added unless the existing call already equals the Twitter-kit
      // start command. Without a TwitterToken, the literal names TWITTER_KEY and TWITTER_SECRET
      // are used as the key and secret.
      if (!startFinder.callExists() || !startFinder.getExpression().equals(startWithTwitter)) {
        String key;
        String secret;
        if (_twitterToken.isPresent()) {
          key = _twitterToken.get().consumerKey;
          secret = _twitterToken.get().secret;
        } else {
          key = "TWITTER_KEY";
          secret = "TWITTER_SECRET";
        }

        String variables = TwitterAuthCodeBlockFactory.getAuthDeclarationCode(tab, key, secret);
        if (!variables.isEmpty()) {
          changeList.add(
              new CodeChange.Insertion(
                  classFinder.getOffset(),
                  variables
              )
          );
        }

        String initializationCode = TwitterAuthCodeBlockFactory.getVariableInitializationCode(tab);
        // Without an onCreate, the initialization goes into the new one, before the start call.
        if (startFinder.getOffset() <= 0) {
          // With no onCreate to insert into, the unindented initialization is placed ahead of the
          // start call. Both then end up inside the generated onCreate body at two indents.
          start = TwitterAuthCodeBlockFactory.getVariableInitializationCode("") + "\n" + tab + tab + start;
        } else if (!initializationCode.isEmpty()) {
          changeList.add(
              new CodeChange.Insertion(
                  startFinder.getOffset(),
                  initializationCode
              )
          );
        }

      }
    }


    // The start method wasn't there before.
    if (startFinder.getOffset() <= 0) {
      // Adds a whole onCreate at the class offset from ClassFinder, shaped for an Activity or an
      // Application by isActivity.
      changeList.add(
          new CodeChange.Insertion(
              classFinder.getOffset(),
              buildOnCreateMethod(
                  tab,
                  isActivity,
                  start
              )
          )
      );
      return new IntelliJOnboarding(changeList.build(), startMethodFound);
    }

    // A leading newline plus the whitespace before super.onCreate, so the new line lines up with
    // it. Both decorated strings share this prefix, so divergenceIndex counts from the same
    // origin.
    String newDecoratedStart = "\n" + startFinder.getLeadingWhitespace() + start;
    String oldDecoratedStart =
        "\n" + startFinder.getLeadingWhitespace() + startFinder.getExpression();

    // The start call doesn't exist yet.
    if (!startFinder.callExists()) {
      changeList.add(
          new CodeChange.Insertion(
              startFinder.getOffset(),
              newDecoratedStart
          )
      );
      return new IntelliJOnboarding(changeList.build(), startMethodFound);
    }

    // The start call exists, but with the wrong args
    int divergenceIndex = divergenceIndex(newDecoratedStart, oldDecoratedStart);
    // Index 0 of the decorated strings maps to offset minus whitespace minus the newline. Example:
    // the whitespace is four spaces, the old call is "Fabric.with(this);" and the new call is
    // "Fabric.with(this, new Crashlytics());". They diverge at 21, so the insertion lands at
    // offset+16, right after "this". The text inserted is ", new Crashlytics()", which leaves off
    // the new ");" so the existing one closes the call.
    changeList.add(
        new CodeChange.Insertion(
            (startFinder.getOffset() - startFinder.getLeadingWhitespace().length() - 1
                + divergenceIndex),
            newDecoratedStart.substring(divergenceIndex, newDecoratedStart.length() - 2)
        )
    );


    return new IntelliJOnboarding(changeList.build(), startMethodFound);
  }

  /**
   * ImportFinder reports only the imports the file still lacks, as block changes.
   */
  private ImmutableList<CodeChange.BlockChange> getImportChanges(PsiJavaFile javaFile) {
    ImportFinder importFinder = new ImportFinder(getImportStrings());
    javaFile.accept(importFinder);

    return importFinder.getImportChanges();
  }

  private IntelliJOnboarding getChanges(
      PsiJavaFile javaFile, String className, boolean isActivity
  ) throws OnboardException {

    DeveloperTools.logD("Getting changes for: " + javaFile.getName() + " " + className);
    ImmutableList.Builder<CodeChange.BlockChange> changeList = new ImmutableList.Builder<CodeChange.BlockChange>();
    // Import changes go into the list ahead of the start-call changes. The sdkAlreadyInitialized
    // flag is passed through unchanged.
    changeList.addAll(getImportChanges(javaFile));
    IntelliJOnboarding onboarding = getCodeChanges(javaFile, className, isActivity);
    return new IntelliJOnboarding(
        changeList.addAll(onboarding.changes).build(),
        onboarding.sdkAlreadyInitialized
    );
  }

  private boolean isTwitterOnboardingEnabled() {
    return false;
  }

  /**
   * With kits disabled the result is "<startClass>.<startMethod>(<context>);". With kits enabled,
   * the existing arguments and then "new <KitClass>(<args>)" are appended after ", ". The kit
   * argument is left out when an existing argument equals it once whitespace is ignored. Example:
   * context "this", no arguments, and a kit with no args give "<startClass>.<startMethod>(this,
   * new <KitClass>());".
   */
  private String buildStartCommand(Kit kit, List<String> arguments, final String context) {
    StringBuilder builder = new StringBuilder();
    builder.append(
        String.format(
            "%s.%s(%s",
            OnboardingConstants.startClass(hasKitsEnabled()),
            OnboardingConstants.startMethod(hasKitsEnabled()),
            context
        )
    );

    if (hasKitsEnabled()) {
      builder.append(", ");
      List<String> existing = Lists.newArrayList(arguments);
      String kitArg = String.format("new %s(%s)", kit.getKitClass().getClassName(), kit.getArgs());
      // Whitespace is stripped from both sides so that, for example, "new Kit( )" matches "new
      // Kit()" and the kit is not added twice.
      final String trimmed = kitArg.replaceAll("\\s", "");
      String match = Iterables.find(arguments, new Predicate<String>() {
        @Override
        public boolean apply(String input) {
          return input.replaceAll("\\s", "").equals(trimmed);
        }
      }, null);

      if (match == null) {
        existing.add(kitArg);
      }
      builder.append(Joiner.on(", ").join(existing));
    }
    builder.append(");");
    return builder.toString();
  }

  private static String buildOnCreateMethod(String tab, boolean isActivity, String code) {
    if (isActivity) {
      StringBuilder builder = new StringBuilder();
      builder.append("\n");
      builder.append(String.format("%s@Override\n", tab));
      builder.append(
          String.format("%spublic void onCreate(Bundle savedInstanceState) {\n", tab));
      builder.append(String.format("%s%ssuper.onCreate(savedInstanceState);\n", tab, tab));
      builder.append(String.format("%s%s%s\n", tab, tab, code));
      builder.append(String.format("%s}\n", tab));

      return builder.toString();
    }

    StringBuilder builder = new StringBuilder();
    builder.append("\n");
    builder.append(String.format("%s@Override\n", tab));
    builder.append(
        String.format("%spublic void onCreate() {\n", tab));
    builder.append(String.format("%s%ssuper.onCreate();\n", tab, tab));
    builder.append(String.format("%s%s%s\n", tab, tab, code));
    builder.append(String.format("%s}\n", tab));

    return builder.toString();
  }

  /**
   * Get the physical file behind the given java file.
   */
  private static File getFile(PsiJavaFile javaFile) throws FileNotFoundException {
    // Builds the File from the canonical path of the VirtualFile and fails if nothing exists there
    // on disk.
    File ioFile = new File(javaFile.getVirtualFile().getCanonicalPath());
    if (!ioFile.exists()) {
      throw new FileNotFoundException("Could not find file. " + javaFile);
    }
    return ioFile;
  }

  /**
   * Get the single file matching the given class name.
   */
  public PsiJavaFile getClassFile(String className) throws OnboardException {
    Module mod = _ideProject.getModule();
    // The search uses only the simple name plus ".java" within the module's content scope. For
    // example, "com.a.MainActivity" looks for "MainActivity.java".
    String filename = FileUtils.unqualifiedClassname(className) + ".java";

    PsiFile[] files = FilenameIndex.getFilesByName(mod.getProject(), filename,
        mod.getModuleContentScope());

    // Exactly one match is required, so two classes with the same simple name in different
    // packages cause a failure, not a guess.
    if (files.length == 0) {
      throw new OnboardException("Could not find file for start class: " + className);
    } else if (files.length > 1) {
      throw new OnboardException("Found more than one " + filename);
    }

    DeveloperTools.logD("Found .java file for: " + className + " " + files[0].getClass());
    return (PsiJavaFile) files[0];
  }

  /**
   * Get the indent string. A tab character if indent is a tab. Set number of spaces (0-n) if
   * indent is blank spaces.
   */
  public static String getTab(PsiFile file) {

    String tab = DEFAULT_TAB;
    // Indent options come from a new CommonCodeStyleSettings for the file's language after
    // initIndentOptions.
    CommonCodeStyleSettings commonCodeStyleSettings = new CommonCodeStyleSettings(
        file.getLanguage()
    );
    commonCodeStyleSettings.initIndentOptions();
    CommonCodeStyleSettings.IndentOptions indentOptions = commonCodeStyleSettings.getIndentOptions();

    if (indentOptions != null) {
      if (indentOptions.USE_TAB_CHARACTER) {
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

}
