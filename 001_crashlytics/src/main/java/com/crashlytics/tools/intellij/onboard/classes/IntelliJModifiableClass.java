/*
 * Records edits to one Java class, such as imports, fields, and new, replaced or deleted method
 * calls, and turns them into a single CodeChange on request without touching the file itself.
 * Every question about a call goes through find, which runs a NestedMethodInvocationFinder over
 * the file once per invocation and caches it, so offsets come from that first pass. Each call to
 * be written is held as an IntelliJModifiableInvocation keyed by its invocation. getCodeChange
 * gathers import, field, invocation and deletion changes, all stamped with the current priority.
 */
package com.crashlytics.tools.intellij.onboard.classes;

import com.crashlytics.tools.android.onboard.ClassType;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.HasChange;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.crashlytics.tools.ide.app.onboard.IntellijCode;
import com.crashlytics.tools.intellij.core.ClassFinder;
import com.crashlytics.tools.intellij.core.ImportFinder;
import com.crashlytics.tools.intellij.core.IntelliJUtils;
import com.crashlytics.tools.intellij.core.NestedMethodInvocationFinder;
import com.crashlytics.tools.intellij.util.PsiFileUtil;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiJavaFile;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IntelliJModifiableClass implements ModifiableClass  {
  private final PsiJavaFile _javaClassFile;
  private final ClassFinder _classFinder;
  private final Project _project;
  private final String _title;
  private final String _className;
  private final String _tab;
  private final ClassType _classType;

  /**
   * One finder per invocation, filled on first lookup and reused afterwards, including by
   * getBlockChanges when it builds deletions.
   */
  private Map<NestedMethodInvocation, NestedMethodInvocationFinder> _methodSearches =
        new HashMap<NestedMethodInvocation, NestedMethodInvocationFinder>();
  /**
   * Keyed by invocation, so the first get or create for an invocation fixes its builder, and later
   * calls return that same builder.
   */
  private Map<NestedMethodInvocation, IntelliJModifiableInvocation> _methodBuilders =
        new HashMap<NestedMethodInvocation, IntelliJModifiableInvocation>();
  private Set<NestedMethodInvocation> _methodsToDelete = new HashSet<NestedMethodInvocation>();
  /**
   * A set, so importing a name twice yields it once. Fields are a list and keep both duplicates
   * and order.
   */
  private Set<String> _importsAdded = new HashSet<String>();
  private List<String> _fieldsAdded = new LinkedList<String>();

  /**
   * Read only when changes are built, so flagUpgrade also raises the priority of edits recorded
   * before it.
   */
  private HasChange.ChangePriority _priority = HasChange.ChangePriority.NEW;

  public static IntelliJModifiableClass create(PsiJavaFile javaClassFile,
                                               String className,
                                               Project project,
                                               ClassType classType) throws OnboardException {
    //  Make sure that we can find the class in the first place.
    ClassFinder classFinder = new ClassFinder(className);
    javaClassFile.accept(classFinder);
    // The class must be present in the file before anything is recorded. Its finder also supplies
    // the field insertion offset.
    if (!classFinder.classExists()) {
      throw new OnboardException("Crashlytics could not find the class '" + className + "' to insert" +
                                 " the start() command into.");
    }

    // Indent unit of this file, prefixed to each added field.
    final String tab = PsiFileUtil.getTab(javaClassFile);
    return new IntelliJModifiableClass(javaClassFile, classFinder,
                                       className, project, javaClassFile.getName(), tab, classType);
  }

  private IntelliJModifiableClass(PsiJavaFile javaClassFile,
                                  ClassFinder classFinder,
                                  String className,
                                  Project project,
                                  String title,
                                  String tab,
                                  ClassType classType) {
    _javaClassFile = javaClassFile;
    _classFinder = classFinder;
    _className = className;
    _project = project;
    _title = title;
    _tab = tab;
    _classType = classType;
  }

  public void addFields(ImmutableList<String> fields) throws OnboardException {
    _fieldsAdded.addAll(fields);
  }

  /**
   * Only marks the call; the deletion appears in getBlockChanges. Returns false and records
   * nothing when the file has no such call.
   */
  public boolean deleteMethodInvocation(NestedMethodInvocation invocation) throws OnboardException {
    NestedMethodInvocationFinder finder = find(invocation);

    if (finder.callExists()) {
      _methodsToDelete.add(invocation);
      return true;
    }
    return false;
  }

  /**
   * Wraps the existing call, building its modifiable form on first request from the finder's
   * expression and argument texts.
   */
  public Optional<ModifiableMethodInvocation> get(NestedMethodInvocation invocation) throws OnboardException {
    NestedMethodInvocationFinder finder = find(invocation);
    return finder.callExists()
            ? Optional.<ModifiableMethodInvocation>of(getMethod(invocation, finder))
            : Optional.<ModifiableMethodInvocation>absent();
  }

  @Override
  public boolean hasMethodInvocation(NestedMethodInvocation method) {
    return find(method).callExists();
  }

  public Optional<ModifiableMethodInvocation> replace(NestedMethodInvocation invocation,
                                                      NestedMethodInvocation replacedMethod,
                                                      List<String> initialParameters) throws OnboardException {
    NestedMethodInvocationFinder finder = find(replacedMethod);
    if (finder.callExists()) {
      _methodsToDelete.add(replacedMethod);
      // The new call starts where the old call's leading whitespace starts, which is the same
      // point where its deletion begins. Example: offset 120 with whitespace "\n    " gives 115,
      // and the deletion runs from 115 to 120 plus the expression length.
      int startReplace = finder.getWhitespaceOffset();
      return Optional.of(create(invocation, initialParameters, finder.getLeadingWhitespace(), startReplace));
    }
    return Optional.absent();
  }

  /**
   * Returns the cached modifiable invocation for an existing call, creating it on first use.
   *
   * @param invocation        Method invocation
   * @param finder            Method invocation finder
   * @return Modifiable method invocation
   */
  private IntelliJModifiableInvocation getMethod(NestedMethodInvocation invocation,
                                                 NestedMethodInvocationFinder finder) {
    IntelliJModifiableInvocation methodBuilder = _methodBuilders.get(invocation);

    if (methodBuilder == null) {
      Optional<IntelliJModifiableInvocation.InvocationDefinition> currentInvocation =
              Optional.of(new IntelliJModifiableInvocation.InvocationDefinition(finder.getExpression(),
                      finder.getArguments()));

      methodBuilder =
          new IntelliJModifiableInvocation(invocation, currentInvocation,
                  finder.getLeadingWhitespace(), finder.getOffset());
      _methodBuilders.put(invocation, methodBuilder);
    }

    return methodBuilder;
  }

  private NestedMethodInvocationFinder find(NestedMethodInvocation method) {
    NestedMethodInvocationFinder finder = _methodSearches.get(method);

    if (finder == null) {
      finder = new NestedMethodInvocationFinder(method, _className);
      // Visiting the whole file sets callExists, offset, whitespace, expression and arguments on
      // the finder before it is cached.
      _javaClassFile.accept(finder);
      _methodSearches.put(method, finder);
    }

    return finder;
  }

  public ModifiableMethodInvocation create(NestedMethodInvocation invocation,
                                           List<String> initialParameters) throws OnboardException {
    NestedMethodInvocationFinder finder = find(invocation);
    // -1 means the pass found neither such a call nor a body of the parent method in this class,
    // so there is no place to insert.
    if (finder.getOffset() == -1) {
      throw new OnboardException("Crashlytics could not find method to onboard.");
    }

    // When the call already exists, the offset is the start of the found call's parent element.
    return create(invocation, initialParameters, finder.getLeadingWhitespace(), finder.getOffset());
  }

  public ModifiableMethodInvocation createAfter(NestedMethodInvocation firstInvocation,
                                                NestedMethodInvocation invocation,
                                                List<String> initialParameters) throws OnboardException {
    NestedMethodInvocationFinder finder = find(firstInvocation);
    if(!finder.callExists()) {
      throw new OnboardException("Fabric could not find method to onboard.");
    }

    // Offset plus expression length points just past the existing statement, semicolon included: a
    // call at 200 with "Foo.init(x);" (12 chars) gives 212.
    return create(invocation, initialParameters,
            finder.getLeadingWhitespace(),
            finder.getOffset() + finder.getExpression().length());
  }

  public ModifiableMethodInvocation create(NestedMethodInvocation invocation,
                                           List<String> initialParameters,
                                           String leadingWhitespace, int offset) throws OnboardException {
    IntelliJModifiableInvocation method =
        _methodBuilders.get(invocation);

    // Whitespace, offset and initial parameters apply only when no builder exists yet. For an
    // invocation already seen they are ignored, and the existing builder comes back.
    if(method == null) {
      method = new IntelliJModifiableInvocation(invocation, Optional.<IntelliJModifiableInvocation.InvocationDefinition>absent(),
                                                leadingWhitespace, offset);

      _methodBuilders.put(invocation, method);

      // Marks the builder as a new call with no current definition, unlike the builders made by
      // getMethod.
      method.setCreating(true);

      for(String initialParameter : initialParameters) {
        method.addParameter(initialParameter);
      }
    }

    return method;
  }

  public void addImports(ImmutableList<String> imports) throws OnboardException {
    _importsAdded.addAll(imports);
  }

  public List<CodeChange.BlockChange> getImportChanges() {
    // Runs a fresh import pass on each call, so the result reflects every import added so far.
    final ImportFinder importFinder = new ImportFinder(_importsAdded);
    _javaClassFile.accept(importFinder);
    return importFinder.getImportChanges(_priority);
  }

  public CodeChange getCodeChange() throws OnboardException {
    List<CodeChange.BlockChange> changes = getBlockChanges();
    try {
      final VirtualFile virtualFile = _javaClassFile.getVirtualFile();
      // An IOException while reading the file's document surfaces as an OnboardException naming
      // the file.
      final Document document = IntelliJUtils.virtualFileToDocument(virtualFile);
      final IntellijCode code = new IntellijCode(virtualFile, document, _project);
      return new CodeChange(_title, code, changes);
    } catch (IOException e) {
      throw new OnboardException("Crashlytics encountered an issue reading the file: " + _javaClassFile);
    }
  }

  public void flagUpgrade() {
    _priority = HasChange.ChangePriority.FORCED_UPGRADE;
  }

  private List<CodeChange.BlockChange> getBlockChanges() throws OnboardException {
    final ImmutableList.Builder<CodeChange.BlockChange> changeList = new ImmutableList.Builder<CodeChange.BlockChange>();
    // Order in the list: imports, then the field block, then each invocation's changes, then
    // deletions.
    changeList.addAll(getImportChanges());

    final StringBuilder fieldGroup = new StringBuilder();
    if (_fieldsAdded.size() > 0) {
      // Example: fields "int a;" and "int b;" with tab "    " give "\n\n    int a;\n    int b;",
      // which is inserted at the class finder's offset.
      fieldGroup.append("\n\n").append(
          Joiner.on("\n").join(Lists.transform(_fieldsAdded, new Function<String, String>() {
            public String apply(String from) {
              return _tab + from;
            }
          })));
    }

    final String addedFields = fieldGroup.toString();
    if (!"".equals(addedFields)) {
      changeList.add(new CodeChange.Insertion(_classFinder.getOffset(), addedFields, _priority));
    }

    // Values come in HashMap order, not in the order the invocations were created. Deletions below
    // follow HashSet order.
    for (IntelliJModifiableInvocation method : _methodBuilders.values()) {
      changeList.addAll(method.getChanges(_priority));
    }

    for (NestedMethodInvocation methodToDelete : _methodsToDelete) {
      NestedMethodInvocationFinder finder = find(methodToDelete);
      // Each deletion spans from the start of the call's leading whitespace to the finder's offset
      // plus the length of the call text with its semicolon.
      changeList.add(new CodeChange.Deletion(finder.getWhitespaceOffset(), finder.endOffset(), _priority));
    }

    return changeList.build();
  }

  public ClassType getClassType() {
    return _classType;
  }
}
