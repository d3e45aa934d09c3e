package com.crashlytics.tools.android.onboard;

import java.util.Collections;
import java.util.List;

/**
 * An onboarder with nothing to change. Subclasses override the steps they take part in.
 */
public class EmptyOnboarder implements Onboarder
{
    @Override
    public List<CodeChange> getCodeChanges() throws OnboardException
    {
        return Collections.emptyList();
    }

    /**
     * Applies each change to its own target, in order.
     */
    @Override
    public void commitCodeChanges(List<CodeChange> changes) throws OnboardException
    {
        for (CodeChange change : changes)
        {
            try
            {
                change.applyChange();
            }
            catch (Code.CodeModificationException e)
            {
                throw new OnboardException("Crashlytics could not apply the change to " + change.getTitle(), e);
            }
        }
    }

    @Override
    public void updateBuildSystem() throws OnboardException
    {
    }

    @Override
    public List<CodeChange> getCodeChangeDirections() throws OnboardException
    {
        return Collections.emptyList();
    }
}
