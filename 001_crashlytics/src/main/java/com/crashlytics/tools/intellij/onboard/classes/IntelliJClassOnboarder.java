/*
 * Gives the shared class onboarder editable views of Java classes in one module. A class name
 * becomes a file name through FileUtils.unqualifiedClassname plus ".java", and that name is looked
 * up in the module's content scope. The one matching file is then wrapped as an
 * IntelliJModifiableClass tied to the module's project and the given class type.
 */
package com.crashlytics.tools.intellij.onboard.classes;

import com.crashlytics.api.KitAccount;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.ClassOnboarder;
import com.crashlytics.tools.android.onboard.ClassType;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.android.project.ManifestProvider;
import com.crashlytics.tools.utils.FileUtils;
import com.google.common.base.Optional;
import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.search.FilenameIndex;

public class IntelliJClassOnboarder extends ClassOnboarder {
  private final Module _module;

  public IntelliJClassOnboarder(ManifestProvider manifestProvider,
                                Module module,
                                Kit kit,
                                Optional<KitAccount> kitAccount) {
    super(kit, kitAccount, manifestProvider);
    _module = module;
  }

  public ModifiableClass getModifiableClass(String className, ClassType classType) throws OnboardException {
    // Fails first when the file cannot be pinned down, then inside create when that file does not
    // contain the named class.
    return IntelliJModifiableClass.create(getClassFile(_module, className), className, _module.getProject(), classType);
  }

  public static PsiJavaFile getClassFile(Module module, String className) throws OnboardException {
    final String filename = FileUtils.unqualifiedClassname(className) + ".java";
    final PsiFile[] files = FilenameIndex.getFilesByName(module.getProject(), filename,
                                                                module.getModuleContentScope());

    // The lookup is by file name alone, so two same-named files in different folders of the module
    // fail here, as does finding none.
    if (files.length == 0) {
      throw new OnboardException("Could not find file for start class: " + className);
    } else if (files.length > 1) {
      throw new OnboardException("Found more than one " + filename);
    }

    DeveloperTools.logD("Found .java file for: " + className + " " + files[0].getClass());
    return (PsiJavaFile)files[0];
  }
}
