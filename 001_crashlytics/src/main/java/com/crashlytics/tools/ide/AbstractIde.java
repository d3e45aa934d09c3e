/*
 * Keeps the shared state of an IDE integration: a lazily built set of projects guarded by a
 * read/write lock, the selected project, and three listener lists. Subclasses supply the projects
 * through currentProjects. updateProjects replaces the cached set with them and then notifies
 * change listeners, while getProjects builds the set on first use and hands out unmodifiable
 * copies. Selection changes and launch events are pushed to their listeners by the protected fire
 * methods. It also builds the Proguard include line that points a project at a kit's bundled
 * configuration file.
 */
package com.crashlytics.tools.ide;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.ReleaseNotesManager;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.StubCode;
import com.crashlytics.tools.utils.FileUtils;
import com.google.common.collect.Lists;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class AbstractIde<T extends IdeProject> implements Ide<T> {

    /**
     * Copy-on-write lists let the fire methods iterate a snapshot, so a listener may add or remove
     * listeners during dispatch; adding the same listener twice makes it notified twice.
     */
    private final List<ProjectSelectionListener> _projSelectionListeners = new CopyOnWriteArrayList<>();
    private final List<ProjectChangeListener> _projChangeListeners = new CopyOnWriteArrayList<>();
    private final List<ProjectLaunchListener> _launchListeners = new CopyOnWriteArrayList<>();
    /**
     * Guards _projects: updateProjects and the lazy path of getProjects write it, and getProjects
     * reads it to make its copy.
     */
    private final ReadWriteLock _projectsLock = new ReentrantReadWriteLock();

    /**
     * Null until the first updateProjects call; a HashSet, so projects that are equal by
     * equals/hashCode are kept once.
     */
    private Set<T> _projects;
    private T _selectedProject;
    private ReleaseNotesManager _releaseNotesManager;

    public AbstractIde(ReleaseNotesManager releaseNotesManager) {
        _releaseNotesManager = releaseNotesManager;
    }

    @Override
    public boolean containsProject(T project) {
        return _projects != null && _projects.contains(project);
    }

    @Override
    public ReleaseNotesManager getReleaseNotesManager() {
        return _releaseNotesManager;
    }

    @Override
    public T getSelectedProject() {
        return _selectedProject;
    }

    @Override
    public List<T> getProjects() {

        // ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so the lazy initial update is
        // done under the write lock (checked again once held) before the read lock is taken for the copy.
        if (_projects == null) {
            _projectsLock.writeLock().lock();
            try {
                if (_projects == null) {
                    updateProjects();
                }
            } finally {
                _projectsLock.writeLock().unlock();
            }
        }

        _projectsLock.readLock().lock();
        final List<T> toReturn;
        try {
            // The copy is made under the read lock, so callers get a snapshot that later
            // updateProjects calls do not change, and the unmodifiable wrapper rejects edits.
            toReturn = Collections.unmodifiableList(new LinkedList<>(_projects));
        } finally {
            _projectsLock.readLock().unlock();
        }
        return toReturn;
    }

    @Override
    public void addProjectSelectionListener(ProjectSelectionListener l) {
        _projSelectionListeners.add(l);
    }

    @Override
    public void removedProjectSelectionListener(ProjectSelectionListener l) {
        _projSelectionListeners.remove(l);
    }

    @Override
    public void addProjectChangeListener(ProjectChangeListener l) {
        _projChangeListeners.add(l);
    }

    @Override
    public void removeProjectChangeListener(ProjectChangeListener l) {
        _projChangeListeners.remove(l);
    }


    @Override
    public void addLaunchListener(ProjectLaunchListener l) {
        _launchListeners.add(l);
    }

    @Override
    public void removeLaunchListener(ProjectLaunchListener l) {
        _launchListeners.remove(l);
    }

    @Override
    public String getLineSeparator(String contents) {
        return FileUtils.getLineSeparator(contents);
    }

    @Override
    public List<CodeChange> getProguardConfigurationDirections(Kit kit) {
        final List<CodeChange> changes = Lists.newArrayList();
        // Kits without a Proguard configuration get an empty list, not null.
        if (kit.isProguardConfigurationPresent()) {
            // For a kit whose package name is com.example.kit this yields "-include
            // ../proguard-com.example.kit.txt" followed by a newline; the prefix comes from
            // getProguardIncludePath, which subclasses may override.
            final String proguardInclude = "-include " + getProguardIncludePath() + createProguardPath(kit.getPackageName()) + "\n";
            final CodeChange.BlockChange insert = new CodeChange.Insertion(0, proguardInclude);
            CodeChange configChange = new CodeChange("Proguard Configuration", new StubCode(""), Lists.newArrayList(insert));
            changes.add(configChange);
        }

        return changes;
    }

    protected void setSelectedProject(T project) {
        // Compared by reference, so an equal but distinct object still counts as a change; null is
        // accepted and reported to listeners as the new selection.
        if (project != _selectedProject) {
            _selectedProject = project;
            fireProjectSelectionChanged(project);
        }
    }

    public void updateProjects() {
        // When reached from getProjects the write lock is already held by this thread; the
        // reentrant lock lets it be taken again.
        _projectsLock.writeLock().lock();
        try {
            if (_projects == null) {
                _projects = new HashSet<>();
            }

            // The set is cleared and refilled in place while the write lock is held, so readers
            // waiting on the lock never see a partly filled set.
            _projects.clear();

            for (T proj : currentProjects()) {
                if (proj == null) {
                    DeveloperTools.logStackW("Attempted to add null project.");
                    continue;
                }
                _projects.add(proj);
            }
        } finally {
            _projectsLock.writeLock().unlock();
        }
        // Runs after this method releases the write lock, but on getProjects's lazy path the outer
        // write lock is still held while listeners are notified.
        fireProjectsChanged();
    }

    protected abstract Collection<T> currentProjects();

    protected void fireProjectSelectionChanged(T selected) {
        for (ProjectSelectionListener l : _projSelectionListeners) {
            l.selectionChanged(selected);
        }
    }

    protected void fireProjectsChanged() {
        for (ProjectChangeListener l : _projChangeListeners) {
            l.projectsChanged();
        }
    }

    protected void fireLaunchEvent(ProjectLaunchEvent event) {
        for (ProjectLaunchListener l : _launchListeners) {
            l.launchEventOccurred(event);
        }
    }

    protected String getProguardConfigurationContents(Kit kit) {
        // Loads proguard/proguard-<package>.txt from the classpath of this class and reads the
        // whole resource into a string.
        final InputStream classStream = AbstractIde.class.getClassLoader().getResourceAsStream("proguard/" + createProguardPath(kit.getPackageName()));
        return FileUtils.streamToString(classStream);
    }
    
    protected String createProguardPath(String kitId) {
        return "proguard-" + kitId + ".txt";
    }

    protected String getProguardIncludePath() {
        return "../";
    }
}
