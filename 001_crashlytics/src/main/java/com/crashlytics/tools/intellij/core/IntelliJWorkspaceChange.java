package com.crashlytics.tools.intellij.core;

import com.crashlytics.tools.android.onboard.EmptyOnboarder;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.Onboarder;
import com.crashlytics.tools.android.onboard.WorkspaceChange;

import java.util.Collections;
import java.util.List;

/**
 * Workspace change that adds the build ID to a Gradle or Maven IntelliJ project.
 */
public class IntelliJWorkspaceChange implements WorkspaceChange {
    /**
     * Both fields are fixed at construction; applyChange uses them exactly as given.
     */
    private final IntelliJIDE _ide;
    private final IntelliJIdeProject _project;

    public IntelliJWorkspaceChange(IntelliJIDE ide,
                                   IntelliJIdeProject project) {
        _ide = ide;
        _project = project;
    }

    /**
     * Anonymous Onboarder for one and only one change.
     *
     * @return Onboarder giving a single WorkspaceChange.
     */
    public static Onboarder getOnboarder(final IntelliJIDE ide,
                                         final IntelliJIdeProject project) {
        // Only the workspace-change list is overridden; every other Onboarder step keeps
        // EmptyOnboarder's behaviour.
        return new EmptyOnboarder() {
            @Override
            public List<WorkspaceChange> getWorkspaceChanges() {
                // The singleton list is immutable, so callers cannot add further changes to it.
                return Collections.<WorkspaceChange>singletonList(new IntelliJWorkspaceChange(ide, project));
            }
        };
    }

    @Override
    public void applyChange() throws OnboardException {
        // Projects that are neither Gradle nor Maven are skipped silently and raise no
        // OnboardException.
        if (!(_project.isGradleProject() || _project.isMavenProject())) {
            return;
        }

        _ide.addBuildIDToIdeProject(_project);
    }
}
