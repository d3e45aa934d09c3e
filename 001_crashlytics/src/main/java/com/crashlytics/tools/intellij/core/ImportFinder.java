package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.HasChange;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.intellij.psi.JavaRecursiveElementVisitor;
import com.intellij.psi.PsiImportStatement;

import java.util.Collection;
import java.util.List;
import java.util.PriorityQueue;

/**
 * A visitor that silently records any import statements.
 */
public class ImportFinder extends JavaRecursiveElementVisitor {

  /**
   * String natural ordering makes this a min-heap, so poll returns imports in alphabetical order.
   */
  private final PriorityQueue<String> _importStringsHeap;
  private final List<PsiImportStatement> _existing;

  public ImportFinder(Collection<String> importStrings) {
    _importStringsHeap = new PriorityQueue<String>();
    _existing = Lists.newArrayList();
    _importStringsHeap.addAll(importStrings);
  }

  /**
   * Handle inserting imports from the import PQ to one place.
   * <br/><br/>
   * The behavior here is to insert the needed import in the order it is alphabetically encountered.
   * Anything which needs to be alphabetized before the specified statement is inserted before it.
   */
  private static ImmutableList<CodeChange.BlockChange> insert(PriorityQueue<String> imports,
      PsiImportStatement statement, HasChange.ChangePriority priority) {
    ImmutableList.Builder<CodeChange.BlockChange> changes = new ImmutableList.Builder<CodeChange.BlockChange>();
    StringBuilder importBuilder = new StringBuilder();
    // -1 means nothing to insert. Only a positive offset produces an insertion.
    int offset = -1;
    // Don't try to poll when there are no more imports
    while (!imports.isEmpty()) {
      String importString = imports.poll();
      int importStringCompare = importString.compareTo(statement.getQualifiedName());
      // An import that sorts before this statement goes at the statement's start. All such imports
      // are combined into one insertion.
      if(importStringCompare < 0) {
        // The import goes before, so record it to build the final string
        offset = statement.getTextOffset();
      } else {
        // Something follows this statement, so the import belongs to a later position
        if (statement.getNextSibling() != null) {
          // Add the import back to the queue for a later statement
          imports.add(importString);
          // The import is left for a later statement. Any following sibling node counts as
          // "something follows".
          break;
        }
        // Nothing follows this statement, so append the import after it
        if (offset == statement.getTextOffset()) {
          changes.add(new CodeChange.Insertion(offset, importBuilder.toString(), priority));
          importBuilder.setLength(0);
        }
        offset = statement.getTextOffset() + statement.getTextLength() + 1;
      }
      importBuilder.append(createImportStatement(importString));
    }

    if(offset > 0) {
      changes.add(new CodeChange.Insertion(offset, importBuilder.toString(), priority));
    }

    return changes.build();
  }

  /**
   * Call this only after visiting. Statements share one heap in visiting order, so each one
   * consumes the imports that sort before it.
   */
  public ImmutableList<CodeChange.BlockChange> getImportChanges(HasChange.ChangePriority priority) {
    ImmutableList.Builder<CodeChange.BlockChange> builder = new ImmutableList.Builder<CodeChange.BlockChange>();

    for(PsiImportStatement statement : _existing) {
      builder.addAll(insert(_importStringsHeap, statement, priority));
    }

    return builder.build();
  }

  @Override public void visitImportStatement(PsiImportStatement statement) {
    _existing.add(statement);
    // Imports that are already present are dropped so they are not inserted twice. remove takes
    // out only one copy of a duplicate.
    if(_importStringsHeap.contains(statement.getQualifiedName())) {
      _importStringsHeap.remove(statement.getQualifiedName());
    }
    super.visitImportStatement(statement);
  }

  private static String createImportStatement(String importString) {
    return "import " + importString + ";" + "\n";
  }
}
