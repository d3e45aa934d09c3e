/*
 * Fans each Onboarder call out to its members; an exception from any member ends the call, so
 * later members are not asked. Commit is the one call not forwarded, going to a fresh
 * EmptyOnboarder instead.
 */
package com.crashlytics.tools.android.onboard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs several onboarders as one. Changes, directions and workspace changes are joined in the
 * order the onboarders were given.
 */
public class ChainedOnboarder implements Onboarder
{
    private final List<Onboarder> _onboarders;

    public ChainedOnboarder(Onboarder... onboarders)
    {
        this(Arrays.asList(onboarders));
    }

    public ChainedOnboarder(List<Onboarder> onboarders)
    {
        // Copied, so later changes to the caller's list, or to the varargs array behind
        // Arrays.asList, do not alter the chain.
        _onboarders = new ArrayList<Onboarder>(onboarders);
    }

    @Override
    public List<CodeChange> getCodeChanges() throws OnboardException
    {
        List<CodeChange> changes = new ArrayList<CodeChange>();
        for (Onboarder onboarder : _onboarders)
        {
            changes.addAll(onboarder.getCodeChanges());
        }
        return changes;
    }

    /**
     * Every change applies to its own target, so the list is committed in one go.
     */
    @Override
    public void commitCodeChanges(List<CodeChange> changes) throws OnboardException
    {
        // The members' own commitCodeChanges are not called; the whole list goes through
        // EmptyOnboarder's version.
        new EmptyOnboarder().commitCodeChanges(changes);
    }

    @Override
    public void updateBuildSystem() throws OnboardException
    {
        for (Onboarder onboarder : _onboarders)
        {
            // Runs in member order; the first OnboardException stops the rest.
            onboarder.updateBuildSystem();
        }
    }

    @Override
    public List<CodeChange> getCodeChangeDirections() throws OnboardException
    {
        List<CodeChange> directions = new ArrayList<CodeChange>();
        for (Onboarder onboarder : _onboarders)
        {
            directions.addAll(onboarder.getCodeChangeDirections());
        }
        return directions;
    }

    @Override
    public List<WorkspaceChange> getWorkspaceChanges()
    {
        List<WorkspaceChange> workspaceChanges = new ArrayList<WorkspaceChange>();
        for (Onboarder onboarder : _onboarders)
        {
            workspaceChanges.addAll(onboarder.getWorkspaceChanges());
        }
        return workspaceChanges;
    }
}
