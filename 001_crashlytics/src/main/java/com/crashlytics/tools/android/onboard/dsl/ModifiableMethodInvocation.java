package com.crashlytics.tools.android.onboard.dsl;

import com.crashlytics.tools.android.onboard.OnboardException;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

/**
 * One static call whose arguments may be added or removed, and before which statements may be
 * placed.
 */
public interface ModifiableMethodInvocation
{
    Optional<String> getParameter(int index);

    /**
     * @return false when the argument is already passed.
     */
    boolean addParameter(String parameter);

    boolean removeParameter(String parameter) throws OnboardException;

    void insertBefore(ImmutableList<String> statements) throws OnboardException;

    /**
     * Whether the call already passes the argument; white space is ignored.
     */
    boolean isParameterSet(String parameter);

    /**
     * Whether the call was in the class before onboarding.
     */
    boolean existed();
}
