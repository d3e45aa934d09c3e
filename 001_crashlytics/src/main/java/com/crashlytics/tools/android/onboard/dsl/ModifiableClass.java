package com.crashlytics.tools.android.onboard.dsl;

import com.crashlytics.tools.android.onboard.ClassType;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A Java class that onboarding edits are collected for: imports, fields and static calls inside its
 * methods. getCodeChange turns the collected edits into one change.
 */
public interface ModifiableClass
{
    void addImports(ImmutableList<String> imports) throws OnboardException;

    void addFields(ImmutableList<String> fields) throws OnboardException;

    boolean hasMethodInvocation(NestedMethodInvocation invocation);

    /**
     * The existing call, absent when the class does not make it.
     */
    Optional<ModifiableMethodInvocation> get(NestedMethodInvocation invocation) throws OnboardException;

    /**
     * A new call at the start of the parent method (after its super call).
     */
    ModifiableMethodInvocation create(NestedMethodInvocation invocation, List<String> initialParameters)
        throws OnboardException;

    /**
     * A new call placed right after an existing one.
     */
    ModifiableMethodInvocation createAfter(NestedMethodInvocation firstInvocation,
                                           NestedMethodInvocation invocation,
                                           List<String> initialParameters) throws OnboardException;

    /**
     * A new call in the place of an existing one, which is deleted; absent when that call is not made.
     */
    Optional<ModifiableMethodInvocation> replace(NestedMethodInvocation invocation,
                                                 NestedMethodInvocation replacedMethod,
                                                 List<String> initialParameters) throws OnboardException;

    boolean deleteMethodInvocation(NestedMethodInvocation invocation) throws OnboardException;

    /**
     * Marks every change as a forced upgrade from an older SDK.
     */
    void flagUpgrade();

    ClassType getClassType();

    CodeChange getCodeChange() throws OnboardException;
}
