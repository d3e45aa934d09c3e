package com.crashlytics.tools.ide;

import com.crashlytics.api.App;
import com.crashlytics.api.KitAccount;
import com.crashlytics.api.Organization;
import com.crashlytics.tools.android.ReleaseNotesManager;
import com.crashlytics.tools.android.onboard.BuildProperty;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.Onboarder;
import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.Progress;
import com.google.common.base.Optional;

import java.util.List;
import java.util.Set;

/**
 * This is the main integration interface for an IDE and this tool.
 *
 */
public interface Ide<T extends IdeProject> {

    /**
     * Gets the release notes manager associated with this Ide.
     */
    ReleaseNotesManager getReleaseNotesManager();

    /**
     * In AbstractIde this is null until a project has been selected.
     */
    T getSelectedProject();

    /**
     * AbstractIde returns an unmodifiable snapshot, loading projects on first call.
     */
    List<T> getProjects();

    boolean containsProject(T project);

    /**
     * Gets the project corresponding to the given {@link App} instance, if any, and returns it as an
     * {@link Optional} object.
     *
     * @param app the app.
     * @return the project corresponding to this app, or <code>Optional.absent()</code> if no such project was found in
     * this IDE instance.
     */
    Optional<T> getProject(App app);

    /**
     * Returns an Optional so that callers can handle a project that cannot be onboarded.
     */
    Optional<Onboarder> getOnboarder(
            T project, Organization org, Kit kit, Optional<KitAccount> kitAccount, Callback<Progress> progress);

    Optional<Onboarder> getBuildPropertiesOnboarder(T project, Set<BuildProperty> props);

    /**
     * Returns an empty list when the kit carries no ProGuard configuration.
     */
    List<CodeChange> getProguardConfigurationDirections(Kit kit);

    void dispose();

    void addProjectSelectionListener(ProjectSelectionListener l);

    /**
     * Removes a listener added with addProjectSelectionListener.
     */
    void removedProjectSelectionListener(ProjectSelectionListener l);

    void addProjectChangeListener(ProjectChangeListener l);

    void removeProjectChangeListener(ProjectChangeListener l);

    void addLaunchListener(ProjectLaunchListener l);

    void removeLaunchListener(ProjectLaunchListener l);

    void showInfo(String title, String message);

    void showError(String title, String message, Throwable t);

    /**
     * True iff the IDE uses "Intellij-style" naming. That is, there are 3 frames of code snippets. Each successive frame move further down the scopes of
     * of the sample. The left most frame is compilable code and upper most is sample code. Essentially "one frame of before code" and "two frames of after
     * code".
     */
    boolean usesIntellijNaming();

    /**
     * AbstractIde delegates to FileUtils, deciding from the given contents.
     */
    String getLineSeparator(String contents);

    /**
     * True iff the IDE does not support the before/after view and only has a single, editable frame for showing code snippets. This is the case, for example,
     * in Eclipse.
     * <p/>
     * This value only makes sense if usesIntellijNaming is false.
     */
    boolean hasOnlyOneFrame();
}
