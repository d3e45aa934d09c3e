/*
 * Implements ModifiableClass over fixed example text used for directions. It never parses the
 * code: it records the requested imports, fields and calls, and getCodeChange turns them into
 * insertions at character offsets taken from the locations map ("imports", "fields" and each
 * parent method's name). Calls are kept per NestedMethodInvocation in insertion order, so creating
 * the same call twice returns one ExampleInvocation that later edits change. Replace and delete do
 * nothing here, flagUpgrade has an empty body, and every recorded call reports existed as false.
 */
package com.crashlytics.tools.android.onboard.directions;

import com.crashlytics.tools.android.onboard.ClassType;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.StubCode;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An example source that onboarding edits are shown on as directions. The example makes no start
 * call of its own; new code goes at the named locations: "imports", "fields", or the parent
 * method's name (just after its super call).
 */
public class ModifiableExampleClass implements ModifiableClass
{
    /**
     * One indent unit; fields get one unit and calls get two.
     */
    private static final String TAB = "    ";

    private final String _title;
    private final String _code;
    /**
     * Character offsets into _code where each section's text is inserted. create needs the parent
     * method's key, and getCodeChange reads "imports" and "fields" only when those have content.
     */
    private final Map<String, Integer> _locations;
    private final ClassType _classType;

    /**
     * A LinkedHashSet drops repeated imports and keeps the order they were requested in.
     */
    private final Set<String> _imports = new LinkedHashSet<String>();
    /**
     * Fields are kept as given, including duplicates.
     */
    private final List<String> _fields = new ArrayList<String>();
    /**
     * Keyed by invocation equality, so the same class, method and parent map to one recorded call.
     * The insertion order is the order of the output.
     */
    private final Map<NestedMethodInvocation, ExampleInvocation> _invocations =
        new LinkedHashMap<NestedMethodInvocation, ExampleInvocation>();

    public ModifiableExampleClass(String title, String code, Map<String, Integer> locations, ClassType classType)
    {
        _title = title;
        _code = code;
        _locations = locations;
        _classType = classType;
    }

    @Override
    public void addImports(ImmutableList<String> imports)
    {
        _imports.addAll(imports);
    }

    @Override
    public void addFields(ImmutableList<String> fields)
    {
        _fields.addAll(fields);
    }

    @Override
    public boolean hasMethodInvocation(NestedMethodInvocation invocation)
    {
        // This is a plain text search, e.g. for "Fabric.with(" anywhere in the example, and it
        // ignores parentMethod.
        return _code.contains(invocation.className + "." + invocation.methodName + "(");
    }

    @Override
    public Optional<ModifiableMethodInvocation> get(NestedMethodInvocation invocation)
    {
        // Finds only calls recorded through create, not calls already written in the example text.
        return Optional.<ModifiableMethodInvocation>fromNullable(_invocations.get(invocation));
    }

    @Override
    public ModifiableMethodInvocation create(NestedMethodInvocation invocation, List<String> initialParameters)
        throws OnboardException
    {
        // Rejects a parent method that has no offset before anything is recorded.
        if (!_locations.containsKey(invocation.parentMethod))
        {
            throw new OnboardException("The example has no location for " + invocation.parentMethod);
        }
        // A second create for an equal invocation returns the recorded call and ignores the new
        // initialParameters.
        ExampleInvocation created = _invocations.get(invocation);
        if (created == null)
        {
            created = new ExampleInvocation(invocation, initialParameters);
            _invocations.put(invocation, created);
        }
        return created;
    }

    @Override
    public ModifiableMethodInvocation createAfter(NestedMethodInvocation firstInvocation,
                                                  NestedMethodInvocation invocation,
                                                  List<String> initialParameters) throws OnboardException
    {
        // The first call is ignored, and the new call goes to its parent method's offset just as
        // with create.
        return create(invocation, initialParameters);
    }

    @Override
    public Optional<ModifiableMethodInvocation> replace(NestedMethodInvocation invocation,
                                                        NestedMethodInvocation replacedMethod,
                                                        List<String> initialParameters)
    {
        // The example replaces nothing, so this is always absent.
        return Optional.absent();
    }

    @Override
    public boolean deleteMethodInvocation(NestedMethodInvocation invocation)
    {
        // Always false: no call in the example is removed.
        return false;
    }

    @Override
    public void flagUpgrade()
    {
    }

    @Override
    public ClassType getClassType()
    {
        return _classType;
    }

    @Override
    public CodeChange getCodeChange()
    {
        List<CodeChange.BlockChange> changes = new ArrayList<CodeChange.BlockChange>();
        StringBuilder imports = new StringBuilder();
        for (String importName : _imports)
        {
            String statement = "import " + importName + ";";
            // An import already written verbatim in the example is not repeated.
            if (!_code.contains(statement))
            {
                imports.append(statement).append("\n");
            }
        }
        if (imports.length() > 0)
        {
            // All new imports go in one insertion, each followed by "\n".
            changes.add(new CodeChange.Insertion(_locations.get("imports"), imports.toString()));
        }
        if (!_fields.isEmpty())
        {
            // E.g. ["int a;", "int b;"] gives "\n\n    int a;\n    int b;", placed after the
            // "fields" offset.
            changes.add(new CodeChange.Insertion(_locations.get("fields"),
                "\n\n" + TAB + Joiner.on("\n" + TAB).join(_fields)));
        }
        for (ExampleInvocation invocation : _invocations.values())
        {
            changes.add(new CodeChange.Insertion(_locations.get(invocation._method.parentMethod), invocation.getText()));
        }
        // The example text is wrapped as StubCode, so the change holds the example's text.
        return new CodeChange(_title, new StubCode(_code), changes);
    }

    /**
     * A call written into the example: its statements, then the call, each on a new line.
     */
    private static class ExampleInvocation implements ModifiableMethodInvocation
    {
        private final NestedMethodInvocation _method;
        private final List<String> _parameters = new ArrayList<String>();
        private final List<String> _statements = new ArrayList<String>();

        ExampleInvocation(NestedMethodInvocation method, List<String> parameters)
        {
            _method = method;
            _parameters.addAll(parameters);
        }

        @Override
        public Optional<String> getParameter(int index)
        {
            // An index past the end gives absent instead of throwing.
            return index < _parameters.size() ? Optional.of(_parameters.get(index)) : Optional.<String>absent();
        }

        @Override
        public boolean addParameter(String parameter)
        {
            // An argument already passed is refused and reported as false, so the list holds no
            // duplicates added through this call.
            if (isParameterSet(parameter))
            {
                return false;
            }
            return _parameters.add(parameter);
        }

        @Override
        public boolean removeParameter(String parameter)
        {
            // Removes the first equal argument and reports whether one was found.
            return _parameters.remove(parameter);
        }

        @Override
        public void insertBefore(ImmutableList<String> statements)
        {
            _statements.addAll(statements);
        }

        @Override
        public boolean isParameterSet(String parameter)
        {
            return _parameters.contains(parameter);
        }

        @Override
        public boolean existed()
        {
            // Calls in the example are always new.
            return false;
        }

        String getText()
        {
            // Every line starts on a new line at two indents. E.g. statements ["X x = y;"] with
            // call Fabric.with and arguments [this, k] give "\n        X x = y;\n
            // Fabric.with(this, k);".
            String indent = "\n" + TAB + TAB;
            StringBuilder text = new StringBuilder();
            for (String statement : _statements)
            {
                text.append(indent).append(statement);
            }
            return text.append(indent).append(_method.className).append(".").append(_method.methodName)
                .append("(").append(Joiner.on(", ").join(_parameters)).append(");").toString();
        }
    }
}
