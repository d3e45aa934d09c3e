/*
 * Runs StartFinder on an Application source placed in a fresh module. Each test writes
 * SampleApplication.java, loads the folder as a project, finds the file by name in the module's
 * content and visits it with a finder for Fabric.with in com.example.SampleApplication. The
 * template nests a Helper class with its own onCreate calling super, so the finder must match only
 * the outer class's onCreate.
 */
package com.crashlytics.tools.intellij.core;

import com.google.common.collect.ImmutableList;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.FilenameIndex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * StartFinder on an Application class of a module, found and parsed as the class onboarding finds
 * it (by file name in the module's content).
 */
public class StartFinderTest {
  /**
   * Its 35 characters set the expected insert offset: indexOf plus 35.
   */
  private static final String SUPER_CALL = "super.onCreate(savedInstanceState);";
  private static final String START_CALL = "Fabric.with(this, new Crashlytics());";

  @Rule
  public TemporaryFolder _folder = new TemporaryFolder();

  /**
   * The body goes inside the outer onCreate, after the decoy Helper.
   */
  private String applicationClass(String body) {
    return "package com.example;\n\n"
        + "import android.app.Application;\n\n"
        + "public class SampleApplication extends Application {\n"
        + "    static class Helper {\n"
        + "        void onCreate(Object savedInstanceState) {\n"
        + "            super.toString();\n"
        + "        }\n"
        + "    }\n\n"
        + "    @Override\n"
        + "    public void onCreate(Bundle savedInstanceState) {\n"
        + body
        + "    }\n"
        + "}\n";
  }

  private StartFinder find(String source) throws Exception {
    // The rule gives each test a fresh root, so the same folder names can be created again.
    File dir = _folder.newFolder("app", "src", "main", "java", "com", "example");
    Files.write(new File(dir, "SampleApplication.java").toPath(),
                source.getBytes(StandardCharsets.UTF_8));
    // An empty module file is enough to make app a module.
    _folder.newFile("app/app.iml");
    Project project = ProjectManager.getInstance().loadProject(_folder.getRoot().getPath());
    Module module = ModuleManager.getInstance(project).getModules()[0];
    PsiFile[] files = FilenameIndex.getFilesByName(module.getProject(), "SampleApplication.java",
                                                   module.getModuleContentScope());
    assertEquals(1, files.length);
    // Arguments are the class to search, the receiver and the method of the start call.
    StartFinder finder = new StartFinder("com.example.SampleApplication", "Fabric", "with");
    files[0].accept(finder);
    return finder;
  }

  @Test
  public void findsTheOffsetAfterSuperOnCreateWithItsIndent() throws Exception {
    String source = applicationClass("        " + SUPER_CALL + "\n        int unused = 1;\n");
    StartFinder finder = find(source);

    assertFalse(finder.callExists());
    assertEquals(source.indexOf(SUPER_CALL) + SUPER_CALL.length(), finder.getOffset());
    // The indent comes from the super call's line.
    assertEquals("        ", finder.getLeadingWhitespace());
    assertTrue(finder.getArguments().isEmpty());
  }

  @Test
  public void findsAnExistingStartCallWithItsArguments() throws Exception {
    // The start call is indented with a tab, unlike the super call.
    String source = applicationClass("        " + SUPER_CALL + "\n\t" + START_CALL + "\n");
    StartFinder finder = find(source);

    assertTrue(finder.callExists());
    assertEquals(START_CALL, finder.getExpression());
    assertEquals(ImmutableList.of("this", "new Crashlytics()"), finder.getArguments());
    // For an existing call, the offset is where the call begins.
    assertEquals(source.indexOf(START_CALL), finder.getOffset());
  }

  @Test
  public void ignoresOnCreateOfAnotherClass() throws Exception {
    String source = applicationClass("        int unused = 1;\n");
    StartFinder finder = find(source);

    assertFalse(finder.callExists());
    // Without a super.onCreate in the outer class there is no offset; Helper's onCreate does not
    // count.
    assertEquals(-1, finder.getOffset());
  }
}
