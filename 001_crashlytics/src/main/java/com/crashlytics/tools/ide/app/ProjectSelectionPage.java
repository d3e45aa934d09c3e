/*
 * Lists the IDE's projects in a table and lets the user pick one. The list is refreshed every 2
 * seconds while the page is visible. Refreshes keep the user's current selection. On the first
 * non-empty fill, the table selects the IDE's selected project or else the first one. Next hands
 * the selected project and a transition handler to the listener. Back either returns to a supplied
 * cancel page, or, if none was given, asks the controller for the issues page, showing a login
 * page first when no user is logged in.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.User;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;

import java.awt.BorderLayout;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ProjectSelectionPage extends AppPage {
    public static final String ID = "ProjectSelection";
    private static final long PROJECTS_POLLING_INTERVAL_MS = 2000;

    /**
     * A single thread runs the project polls. dispose shuts it down, after which scheduling a new
     * poll is rejected, so a disposed page cannot be shown again.
     */
    private final ScheduledExecutorService _scheduledExecutor;
    private final ProjectSelectionPageUiListener _uiListener;
    private final ProjectSelectionTable _projectsTable;
    private final AndroidIde _ide;
    private AppPage _cancelPage;
    /**
     * Holds the future of the latest polling schedule and stays absent until the page is first
     * shown.
     */
    private Optional<ScheduledFuture<?>> _optionalProjectsPollingFuture = Optional.absent();

    public interface ProjectSelectionPageUiListener {
        void onProjectSelected(AppPage projectSelectionPage, PageTransitionHandler pageHandler, IdeProject selectedIdeProject);
    }

    public ProjectSelectionPage(AppWindow shell, AppPage cancelPage, ProjectSelectionPageUiListener uiListener) {
        super(shell, ID, EnumSet.of(PageConfig.NEXT_BUTTON, PageConfig.BACK_BUTTON, PageConfig.SMALL_RIBBON));

        _scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        _ide = shell.getIde();
        _cancelPage = cancelPage;
        _uiListener = uiListener;
        _projectsTable = new ProjectSelectionTable(this._ide);

        _projectsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent evt) {
                // Intermediate events during a drag are ignored, and Next is enabled only while a
                // row is selected.
                if (!evt.getValueIsAdjusting()) {
                    setNextEnabled(_projectsTable.getSelected() != null);
                }
            }
        });

        JLabel titleLabel = LayoutUtil.createTitleLabel(TextResource.ProjectSelectionPage_title);

        JButton backButton = getBackButton();
        // The back button is relabelled as the cancel action; onClickBack decides where it leads.
        backButton.setText(TextResource.ProjectSelectionPage_cancelButton);

        JPanel buttonPanel = LayoutUtil.createPageNavButtonPanel(Optional.of(backButton), Optional.of(getNextButton()));

        setLayout(new BorderLayout());
        add(titleLabel, BorderLayout.NORTH);
        add(_projectsTable.addToScrollPane(), BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Polling runs only while the page is visible: it starts on show and is cancelled on hide.
        startProjectsPolling();
    }

    @Override
    protected void onHide() {
        cancelProjectsPolling();
        super.onHide();
    }

    @Override
    protected void dispose() {
        if (null != _cancelPage) {
            // cancelClicked clears this field before disposing, so a cancel page that is already
            // on screen is not disposed here.
            _cancelPage.dispose();
        }

        _scheduledExecutor.shutdown();
        super.dispose();
    }

    private void startProjectsPolling() {
        Runnable projectsPollAction = new Runnable() {
            @Override
            public void run() {
                // Projects are read on the executor thread, and only the table update is posted to
                // the Swing event thread.
                final List<IdeProject> projects = _ide.getProjects();

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        boolean needsInitialSelection = updateProjectsTable(projects);

                        if (needsInitialSelection) {
                            selectOpenIdeProject(projects);
                        }
                    }
                });
            }
        };

        // An initial delay of 0 fills the table at once, and later polls follow every 2000 ms.
        ScheduledFuture<?> pollingFuture =
            _scheduledExecutor.scheduleAtFixedRate(projectsPollAction, 0, PROJECTS_POLLING_INTERVAL_MS, TimeUnit.MILLISECONDS);

        _optionalProjectsPollingFuture = Optional.of(pollingFuture);
    }

    private void cancelProjectsPolling() {
        if (_optionalProjectsPollingFuture.isPresent()) {
            // cancel(false) does not interrupt a running poll, and an update already posted to the
            // event thread may still refresh the table after hiding.
            _optionalProjectsPollingFuture.get().cancel(false);
        }
    }

    /**
     * @return true if this is the initial fill of the table
     */
    private boolean updateProjectsTable(List<IdeProject> projects) {
        // An empty table counts as the first fill. If earlier polls returned no projects, each
        // poll stays "initial" until one brings rows. For example, 0 projects and then 3 means the
        // second poll makes the initial selection.
        boolean needsInitialSelection = _projectsTable.getModel().getRowCount() == 0;

        IdeProject tableSelection = _projectsTable.getSelected();
        _projectsTable.setObjects(projects);
        // The previous selection is restored after the rows are replaced, so refreshes do not take
        // away the user's choice.
        _projectsTable.setSelected(tableSelection);

        return needsInitialSelection;
    }

    private void selectOpenIdeProject(List<IdeProject> projects) {
        IdeProject toSelect = _ide.getSelectedProject();

        if (toSelect == null) {
            // With no IDE selection, the first listed project is chosen; an empty list gives null.
            toSelect = Iterables.getFirst(projects, null);
        }

        _projectsTable.setSelected(toSelect);
        _projectsTable.requestFocus();
    }

    private void requestTransition(final PageTransitionHandler pageHandler) {
        // The listener decides the next page and calls the handler to show it.
        _uiListener.onProjectSelected(this, pageHandler, _projectsTable.getSelected());
    }

    @Override
    protected void onClickNext() {
        requestTransition(getPageTransitionHandler(false));
    }

    private PageTransitionHandler getPageTransitionHandler(final boolean cancelling) {
        return new PageTransitionHandler() {
            @Override
            public void transition(AppPage nextPage) {
                AnimationType animation;
                // A login page or a cancel cross-fades; any other forward step slides.
                if (nextPage instanceof LoginPage) {
                    animation = AnimationType.CROSS_FADE;
                } else if (cancelling) {
                    animation = AnimationType.CROSS_FADE;
                } else {
                    animation = AnimationType.SLIDE;
                }

                showPage(nextPage, animation, AnimationDirection.NORMAL);
            }
        };
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }

    @Override
    protected void onClickBack() {
        if (null != _cancelPage) {
            cancelClicked();
        } else {
            // With no cancel page, Back leads to the issues page, and true makes its transition
            // cross-fade.
            alreadySetupAppClicked(true);
        }
    }

    private void cancelClicked() {
        // The field is nulled before dispose so that dispose does not also dispose the page just
        // shown.
        showPage(_cancelPage, AnimationType.CROSS_FADE, AnimationDirection.NORMAL);
        _cancelPage = null;
        dispose();
    }

    private void alreadySetupAppClicked(final boolean cancelling) {
        // The issues provider is obtained before the login check, because it is also the login
        // page's next step.
        AppPageProvider cancelPageProvider = getCrashlyticsWindow().getController().onIssuesPageRequested(Optional.absent());

        User user = DeveloperTools.getWebApi().getCurrentUser();

        // not logged in: show the login page first
        if (user == null) {
            // This page is disposed right after showing the login page, so it cannot be returned
            // to.
            showPage(new LoginPage(getCrashlyticsWindow(), cancelPageProvider, Optional.absent()),
                     AnimationType.CROSS_FADE, AnimationDirection.NORMAL);
            dispose();
            return;
        }

        PageTransitionHandler pageHandler = new PageTransitionHandler() {
            @Override
            public void transition(AppPage nextPage) {
                // ignore transitions back to this page
                if (nextPage.equals(ProjectSelectionPage.this)) {
                    return;
                }

                getPageTransitionHandler(cancelling).transition(nextPage);
                // Disposal follows showing the new page, so this page stops polling once it has
                // been replaced.
                dispose();
            }
        };

        cancelPageProvider.requestTransition(getCrashlyticsWindow(), this, pageHandler);
    }
}
