package com.crashlytics.tools.android.onboard;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/** A CodeChange is a set of BlockChanges that occur on a unit of file source code. */
public class CodeChange implements HasChange {
    /** Block change represents a logical piece of Code. */
    public static abstract class BlockChange implements Comparable<BlockChange>, HasChange {
        /**
         * For an Insertion, _end always equals _start.
         */
        protected final int _start;
        protected final int _end;
        private final ChangePriority _priority;

        public BlockChange(final int start, final int end) {
            this(start, end, ChangePriority.NEW);
        }

        public BlockChange(final int start, final int end, final ChangePriority priority) {
            _start = start;
            _end = end;
            _priority = priority;
        }

        @Override
        public ChangePriority getChangePriority() {
            return _priority;
        }

        /**
         * Start index of the BlockChange. For Deletion this
         * represents the start offset of the deletion. For insertion,
         * this returns the offset to insert.
         *
         * @return the offset representing the start position of the change.
         */
        public int getStart() {
            return _start;
        }

        /**
         * End index represents the end of the blockchange.
         * For Deletion, this represents the RHS offset of the deletion bounds.
         * For an insertion, this is the same as the starting offset.
         *
         * @return the offset representing the end position  to delete.
         */
        public int getEnd() {
            return _end;
        }

        @Override
        public int compareTo(BlockChange other) {
            // Equal starts compare as 0. Collections.sort is stable, so blocks at the same offset
            // keep the order in which they were added.
            return _start - other.getStart();
        }

        /**
         * The base class applies nothing. Only Deletion and Insertion act on the Code.
         */
        public void applyChange(Code code) throws Code.CodeModificationException {

        }

        public String toString() {
            return "(change " + _start + ":" + _end + ")";
        }

    }

    /**
     * BlockChange representation as a Deletion. Chars between adjacent  {@code start} and
     * {@code end} (non-inclusive) will be deleted.
     */
    public static class Deletion extends BlockChange {
        public Deletion(int startOffset, int endOffset) {
            super(startOffset, endOffset);
        }

        public Deletion(int startOffset, int endOffset, ChangePriority priority) {
            super(startOffset, endOffset, priority);
        }

        @Override
        public void applyChange(Code code) throws Code.CodeModificationException {
            // Converts the end offset to a length: Deletion(500,540) calls delete(500, 40).
            code.delete(_start, _end - _start);
        }

        @Override
        public String toString() {
            return "(delete " + _start + ":" + _end + ")";
        }

        @Override
        public boolean equals(final Object aThat) {
            if (this == aThat) return true;
            if (!(aThat instanceof Deletion)) return false;
            final Deletion that = (Deletion) aThat;
            return (that._start == _start) && (that._end == _end);
        }
    }

    /**
     * BlockChange representation as a Insertion. {@code end} will be zero length. A string of
     * characters will be inserted at position {@code end}.
     */
    public static class Insertion extends BlockChange {
        private final String _content;

        public Insertion(final int startOffset, final String content) {
            this(startOffset, content, ChangePriority.NEW);
        }

        public Insertion(final int startOffset, final String content, final ChangePriority priority) {
            super(startOffset, startOffset, priority);
            _content = content;
        }

        @Override
        public void applyChange(Code code) throws Code.CodeModificationException {
            code.insert(_start, _content);
        }

        public String toString() {
            return "(insert " + _content + " " + _start + ")";
        }

        @Override
        public boolean equals(final Object aThat) {
            if (this == aThat) return true;
            if (!(aThat instanceof Insertion)) return false;
            final Insertion that = (Insertion) aThat;
            // Content is compared as well, so two insertions at the same offset with different
            // text are not equal.
            return (that._start == _start) && (that._end == _end)
                    && that._content.equals(_content);
        }
    }

    private final List<BlockChange> _changes;
    private final String _changeTitle;
    private final Code _targetCode;

    /**
     * Create a new {@link CodeChange} representing no code changes.
     *
     * @param changeTitle User visible title of the edit
     * @param code Code that is to be changed
     * @return CodeChange that represents no change
     */
    public static CodeChange createEmptyChange(String changeTitle, String code) {
        return new CodeChange(changeTitle, new StubCode(code), Collections.<BlockChange>emptyList());
    }

    public static CodeChange createEmptyChange(String changeTitle) {
        return createEmptyChange(changeTitle, "");
    }

    public CodeChange(final String changeTitle, final Code targetCode, final Collection<BlockChange> changes) {
        if (null == changeTitle) throw new IllegalArgumentException("Change title must not be null.");

        if (null == targetCode) throw new IllegalArgumentException("Target Code must not be null.");

        if (null == changes) throw new IllegalArgumentException("Changes must not be null.");

        _changeTitle = changeTitle;
        _targetCode = targetCode;
        // Works on a copy, so sorting leaves the caller's collection unchanged.
        _changes = new LinkedList<BlockChange>(changes);

        // Enforce natural order of BlockChanges.
        Collections.sort(_changes);
    }

    public Code getTarget() {
        return _targetCode;
    }

    /**
     * Lists are compared pairwise in order. The same changes in a different order do not count as
     * the same.
     */
    public static boolean isSame(List<CodeChange> onboardChanges1, List<CodeChange> onboardChanges2) {
        if (onboardChanges1 == null && onboardChanges2 == null) return true;

        if (onboardChanges1 == null || onboardChanges2 == null || onboardChanges2.size() != onboardChanges1.size())
            return false;

        Iterator<CodeChange> onboardChanges1Itr = onboardChanges1.iterator();
        Iterator<CodeChange> onboardChanges2Itr = onboardChanges2.iterator();

        boolean isSame = true;
        while (onboardChanges1Itr.hasNext() && onboardChanges2Itr.hasNext()) {
            CodeChange change1 = onboardChanges1Itr.next();
            CodeChange change2 = onboardChanges2Itr.next();
            if (!change1.isSameAs(change2)) {
                isSame = false;
            }
        }

        return isSame;
    }

    /**
     * @param that - another CodeChange instance
     * @return boolean indicating whether this and that are identical
     */
    public boolean isSameAs(CodeChange that) {
        try {
            // The block lists are compared with the equals methods of Deletion and Insertion. A
            // failure to read either target's code counts as not the same.
            return _changeTitle.equals(that._changeTitle)
                    && _changes.equals(that._changes)
                    && _targetCode.getCode().equals(that._targetCode.getCode());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @param code calls start, applies block changes, and calls complete.
     * @throws Code.CodeModificationException if starting or applying a change fails.
     */
    public void applyChange(Code code) throws Code.CodeModificationException {
        try {
            code.start();
            for (BlockChange change : _changes) {
                change.applyChange(code);
            }
        } catch (Code.CodeModificationException e) {
            // Exceptions from code.start and change.applyChange.
            throw e;
        } finally {
            // complete runs even after a failure, and an exception thrown from it replaces the
            // original one.
            code.complete();
        }
    }

    /**
     * Applies the changes to this change's own target code.
     */
    public void applyChange() throws Code.CodeModificationException {
        applyChange(_targetCode);
    }

    /**
     * The highest priority among the block changes; NONE when there are none.
     */
    @Override
    public ChangePriority getChangePriority() {
        return ChangePriority.getMax(_changes);
    }

    public String getTitle() {
        return _changeTitle;
    }

    /**
     * A longer title that includes a description about what the change does.
     */
    public String getPrettyTitle() {
        // Runs the changes against a visitor that only counts. Insertions set the number, and any
        // deletion changes the wording to "change". For one Deletion plus one Insertion on
        // AndroidManifest.xml, this gives "AndroidManifest.xml (1 change)".
        final AtomicInteger numChanges = new AtomicInteger(0);
        final AtomicBoolean hasDeletions = new AtomicBoolean(false);
        final Code changeVisitor = new StubCode("") {
            @Override
            public void delete(int start, int numChars) throws Code.CodeModificationException {
                hasDeletions.set(true);
            }

            @Override
            public void insert(int start, String text) throws Code.CodeModificationException {
                numChanges.incrementAndGet();
            }

            @Override
            public void complete() throws Code.CodeModificationException {
            }
        };

        try {
            applyChange(changeVisitor);
            String changeOrAddition = hasDeletions.get() ? "change" : "addition";

            if (numChanges.get() == 0) {
                return String.format("%s (no %ss)", _changeTitle, changeOrAddition);
            }

            if (numChanges.get() == 1) {
                return String.format("%s (1 %s)", _changeTitle, changeOrAddition);
            }

            return String.format("%s (%s %ss)", _changeTitle, numChanges.get(), changeOrAddition);
        } catch (Code.CodeModificationException e) {
            // If the dry run fails, only the bare title is returned.
            return String.format("%s", _changeTitle);
        }
    }

    /**
     * @return Signal if the CodeChange has no change to apply.
     */
    public boolean isEmpty() {
        return !(_changes.size() > 0);
    }

    @Override
    public String toString() {
        return "Changing:" + _changeTitle + " with " + _changes;
    }

}
