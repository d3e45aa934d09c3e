/*
 * Collects requested edits to one static method call in a source document and turns them into
 * offset-based insertions and deletions. Callers record edits through addParameter,
 * removeParameter and insertBefore, which only fill the added, removed and statement collections,
 * and nothing is computed until getChanges runs. getChanges emits the whole call as new text when
 * no call existed. For an existing call it inserts statements before the call, deletes each
 * removed argument span and appends added arguments before the closing parenthesis. Argument
 * comparisons ignore whitespace, and every emitted offset is relative to the location given at
 * construction.
 */
package com.crashlytics.tools.intellij.onboard.classes;

import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.HasChange;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class IntelliJModifiableInvocation implements ModifiableMethodInvocation {

    public static class InvocationDefinition {
        public final String expression;
        public final List<String> arguments;

        public InvocationDefinition(String expression, List<String> currentArguments) {
            this.expression = expression;
            this.arguments = currentArguments;
        }
    }

    private final NestedMethodInvocation _method;
    /**
     * Absent when the call does not exist yet, which makes getChanges produce a full new call
     * instead of edits.
     */
    private final Optional<InvocationDefinition> _currentInvocation;
    /**
     * Empty list when no call exists, so lookups and filtering need no presence check.
     */
    private final List<String> _currentArguments;
    private final List<String> _addedArguments = new LinkedList<String>();
    /**
     * Kept as the caller wrote them, not as found in the call; getChanges locates each one again
     * in the call text with the boundary finders.
     */
    protected final Set<String> _removedArguments = new HashSet<String>();

    /**
     * Lines of code placed before the call, each on its own line at the call's indentation.
     */
    private final List<String> _statements = new LinkedList<String>();

    /**
     * Only the part after its last newline, the indentation of the call's line, is reused by
     * getChanges.
     */
    private final String _leadingWhitespace;
    /**
     * Document offset where the existing call starts or where a new one goes; every emitted offset
     * is this plus an offset into the call text.
     */
    private int _location;
    /**
     * Forces getChanges to emit output even when no edit was recorded.
     */
    private boolean _creating;

    public IntelliJModifiableInvocation(
            NestedMethodInvocation method,
            Optional<InvocationDefinition> currentInvocation,
            String leadingWhitespace,
            int location) {
        _method = method;
        _currentArguments = !currentInvocation.isPresent() ?
                Collections.<String>emptyList() :
                currentInvocation.get().arguments;
        _currentInvocation = currentInvocation;
        _leadingWhitespace = leadingWhitespace;
        _location = location;
        _creating = false;
    }

    @Override
    public Optional<String> getParameter(int index) {
        List<String> arguments = _currentArguments;
        // A null argument list or an index past the end gives absent rather than an exception.
        if(arguments != null && arguments.size() > index)
            return Optional.of(arguments.get(index));

        return Optional.absent();
    }

    /**
     * Compares whitespace-stripped forms, so "a , b" matches "a,b"; a null list never matches.
     */
    private boolean match(String parameter, List<String> arguments) {
        parameter = parameter.replaceAll("\\s","");

        boolean found = false;
        if(arguments != null)
            for(Object arg : arguments) {
                found = arg.toString().replaceAll("\\s","").equals(parameter);
                if(found)
                    break;
            }

        return found;
    }

    @Override
    public boolean addParameter(String parameter) {
        // Only the existing call's arguments are checked, and a match there returns false without
        // recording anything.
        if(isParameterSet(parameter))
            return false;

        _addedArguments.add(parameter);

        return true;
    }

    @Override
    public boolean removeParameter(String parameter) throws OnboardException {
        // Only arguments found in the existing call are recorded; their text is not located until
        // getChanges.
        if(isParameterSet(parameter)) {
            _removedArguments.add(parameter);
            return true;
        }

        return false;
    }

    @Override
    public void insertBefore(ImmutableList<String> statements) throws OnboardException {
        _statements.addAll(statements);
    }

    @Override
    public boolean isParameterSet(String parameter) {
        return match(parameter, _currentArguments);
    }

    @Override
    public boolean existed() {
        return _currentInvocation.isPresent();
    }

    public void setCreating(boolean isCreating) {
        _creating = isCreating;
    }

    public Iterable<? extends CodeChange.BlockChange> getChanges(HasChange.ChangePriority priority)
            throws OnboardException {

        // With nothing recorded and no creation requested, no edit is produced, even when the call
        // does not exist.
        if(!_creating && _statements.isEmpty() && _addedArguments.isEmpty() && _removedArguments.isEmpty()) {
            return Collections.emptyList();
        }

        ImmutableList.Builder<CodeChange.BlockChange> builder = new ImmutableList.Builder<CodeChange.BlockChange>();

        // Example: leading whitespace "\n\n    " gives "\n    ", a newline then the call's
        // indentation; with no newline, lastIndexOf gives -1 and the whole string is kept.
        String preceedingWhitespace =
                "\n" + _leadingWhitespace.substring(_leadingWhitespace.lastIndexOf("\n")+1, _leadingWhitespace.length());

        StringBuilder additions = new StringBuilder();
        // Target text of the call: current arguments minus removed ones, then added ones. With
        // current [a, b], removed {b} and added [c], class F and method m give "F.m(a, c);".
        String idealizedMethod =
                createMethod(_method,
                        Iterables.concat(
                                filteredArguments(_currentArguments, _removedArguments),
                                _addedArguments
                        )
                );

        // No call in the document: a single insertion holds the newline and indent, each statement
        // on its own indented line, then the full call.
        if(!_currentInvocation.isPresent()) {
            additions.append(preceedingWhitespace);

            if(_statements.size() > 0) {
                addStatements(additions, preceedingWhitespace);
            }

            additions.append(idealizedMethod);

            builder.add(new CodeChange.Insertion(_location, additions.toString(), priority));
        } else {
            // With no statements this appends only whitespace, which the trim check below drops,
            // so no empty insertion is emitted.
            addStatements(additions, preceedingWhitespace);

            if(!"".equals(additions.toString().trim())) {
                builder.add(new CodeChange.Insertion(_location, additions.toString(), priority));
            }

            String currentMethod = _currentInvocation.get().expression;
            // Spans already removed, keyed by their start in the unedited call, with their lengths.
            TreeMap<Integer, Integer> removedSpans = new TreeMap<Integer, Integer>();

            for(String param : _removedArguments) {
                Optional<Integer> startOffset = findStartArgumentBoundary(currentMethod, param);
                Optional<Integer> endOffset = startOffset.isPresent()
                        ? findEndArgumentBoundary(currentMethod, param, startOffset.get())
                        : Optional.<Integer>absent();
                if(startOffset.isPresent() && endOffset.isPresent()) {
                    currentMethod =
                            currentMethod.substring(0, startOffset.get()) +
                                    currentMethod.substring(endOffset.get(), currentMethod.length());

                    int documentStart = toDocumentOffset(startOffset.get(), removedSpans);
                    int removedLength = endOffset.get() - startOffset.get();
                    // Deletions always carry NEW priority, while insertions use the priority
                    // passed in.
                    builder.add(new CodeChange.Deletion(
                            _location + documentStart,
                            _location + documentStart + removedLength,
                            HasChange.ChangePriority.NEW));
                    // Later offsets come from the shortened text. The recorded spans point them
                    // back at the unedited document.
                    removedSpans.put(documentStart, removedLength);
                }
            }

            // Take current "F.m(a);" and target "F.m(a, b);". The added arguments go before the
            // closing paren of the current text, so the insertion is ", b".
            Optional<Integer> diffIndex = diffIndex(idealizedMethod, currentMethod);
            if(diffIndex.isPresent() && !_addedArguments.isEmpty()) { //idealized version will always be bigger because of statements and added arguments
                // Added text goes before the last ')' of the shortened call, and a leading ", " is
                // used only when some argument remains between the parentheses.
                int closingParen = currentMethod.lastIndexOf(')');
                boolean hasArguments =
                        !currentMethod.substring(currentMethod.indexOf('(') + 1, closingParen).trim().isEmpty();
                String diff = (hasArguments ? ", " : "") + Joiner.on(", ").join(_addedArguments);

                builder.add(new CodeChange.Insertion(
                        _location + toDocumentOffset(closingParen, removedSpans), diff, priority));
            }

        }

        return builder.build();
    }

    private void addStatements(StringBuilder additions, String preceedingWhitespace) {
        // Statements are joined by newline plus indent and followed by one more, so whatever comes
        // next starts on its own line at the same indent; null statements are skipped.
        additions.append(Joiner.on(preceedingWhitespace).skipNulls().join(_statements) +preceedingWhitespace);
    }

    /**
     * Builds "Class.method(p1, p2);" with ", " between parameters and a closing semicolon.
     */
    private static String createMethod(NestedMethodInvocation method, Iterable<String> parameters) {
        return Joiner.on("").join(
                method.className+"."+method.methodName, "(", Joiner.on(", ").join(parameters), ");");
    }

    /**
     * Lazy view of the current arguments that leaves out any argument equal to a removed one once
     * whitespace is stripped.
     */
    private static Iterable<String> filteredArguments(List<String> currentArguments, final Set<String> removedArguments) {
        return Iterables.filter(currentArguments, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                for (String removedArgument : removedArguments) {
                    if(removedArgument.replaceAll("\\s","").equals(input.replaceAll("\\s",""))) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Tries each index between the first '(' and the last ')'. The rest of the call is stripped of
     * whitespace, and a comma at that index is skipped. The next characters must equal the
     * stripped argument, followed by ',' or ')'. A comma position is tried before the argument
     * after it, so a non-first argument starts at its preceding comma and deleting it takes that
     * comma along. Example: "b" in "F.m(a, b);" starts at 5.
     */
    static Optional<Integer> findStartArgumentBoundary(String currentMethod, String argument) {
        String trimmedArgument = argument.replaceAll("\\s","");
        int len = trimmedArgument.length();
        int startAllArgs = currentMethod.indexOf('(') + 1;
        int endAllArgs = currentMethod.lastIndexOf(')');

        for (int argIndex = startAllArgs; argIndex + len <= endAllArgs; argIndex++) {
            String trimmed = currentMethod.substring(argIndex).replaceAll("\\s","");
            int startArgument = currentMethod.charAt(argIndex) == ',' ? 1 : 0;
            // Too little text is left to hold the argument plus a following character, so this
            // index is skipped before reading past the end.
            if(trimmed.length() <= startArgument + len) {
                continue;
            }
            String matchingArgument = trimmed.substring(startArgument, startArgument + len);
            char following = trimmed.charAt(startArgument + len);
            if(matchingArgument.equals(trimmedArgument) && (following == ',' || following == ')')) {
                return Optional.of(argIndex);
            }
        }

        return Optional.absent();
    }

    /**
     * Walks the argument's characters against the call text, skipping whitespace in the call, and
     * returns absent on any mismatch. The result is the index just past the span to delete,
     * trailing whitespace included. Example: for "a" in "F.m(a, b);" starting at 4 it returns 7,
     * the index of b.
     */
    static Optional<Integer> findEndArgumentBoundary(String currentMethod, String argument, int startIndex) {
        String trimmedArgument = argument.replaceAll("\\s","");
        // A start on a comma means that comma belongs to the deleted span, so matching begins
        // after it.
        int argIndex = currentMethod.charAt(startIndex) == ',' ? startIndex + 1 : startIndex;
        for (char c : trimmedArgument.toCharArray()) {
            while(Character.isWhitespace(currentMethod.charAt(argIndex))) {
                argIndex++;
            }

            if(currentMethod.charAt(argIndex) != c) {
                return Optional.absent();
            }

            argIndex++;
        }

        while(Character.isWhitespace(currentMethod.charAt(argIndex))) {
            argIndex++;
        }

        // Without a leading comma, a following comma goes too, so "F.m(a, b);" keeps "b".
        if(currentMethod.charAt(startIndex) != ',' && currentMethod.charAt(argIndex) == ',') {
            argIndex++;
            while(Character.isWhitespace(currentMethod.charAt(argIndex))) {
                argIndex++;
            }
        }

        return Optional.of(argIndex);
    }

    /**
     * Keys are offsets in the unedited text. Example: offset 5 in the shortened text with span {4:
     * 3} becomes 8.
     */
    private static int toDocumentOffset(int offset, TreeMap<Integer, Integer> removedSpans) {
        // Walks the removed spans in document order and skips each one starting at or before it.
        int documentOffset = offset;
        for (Map.Entry<Integer, Integer> span : removedSpans.entrySet()) {
            if(span.getKey() <= documentOffset) {
                documentOffset += span.getValue();
            }
        }
        return documentOffset;
    }

    /**
     * Gives the first index where the strings differ, the shorter length when one is a prefix of
     * the other, or absent when they are equal; getChanges uses only whether it is present.
     */
    private static Optional<Integer> diffIndex(String first, String second) {
        if(first.equals(second)) {
            return Optional.absent();
        }

        int length = Math.min(first.length(), second.length());

        for (int i = 0; i < length; i++) {
            if(first.charAt(i) != second.charAt(i)) {
                return Optional.of(i);
            }
        }

        return Optional.of(length);
    }
}
