/*
 * Shows the code edits needed to add a kit to an IDE project and, on Next, applies them and moves
 * on through a chain of follow-up pages. Each time the page is shown, showOnboardChanges asks the
 * IDE for an Onboarder for the selected kit, prefers its automatic code changes and falls back to
 * hand-applied directions. updateAccordion and populateAccordion then rebuild the list of change
 * panels, but only when the list differs from the one already shown. Kits that belong to a group
 * get a tab per kit, and selecting a tab re-runs this lookup; when the chosen kit needs nothing, a
 * text panel takes the list's place. Next starts OnboardingWorker, which applies the workspace and
 * code changes in the background, after which requestTransition builds the Proguard,
 * build-properties, documentation and validation pages.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.GoogleAnalyticsScreenView;
import com.crashlytics.api.KitAccount;
import com.crashlytics.api.Organization;
import com.crashlytics.swing.AccordionListView;
import com.crashlytics.swing.CodePanelFactory;
import com.crashlytics.swing.CollapsiblePanel;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.LinkLabel;
import com.crashlytics.swing.MigBoxLayout;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.KitGroup;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.Onboarder;
import com.crashlytics.tools.android.onboard.OnboardingConstants;
import com.crashlytics.tools.android.onboard.WorkspaceChange;
import com.crashlytics.tools.android.onboard.kits.KitUtils;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.crashlytics.tools.utils.Callback;
import com.crashlytics.tools.utils.Progress;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/** Main Onboarding page where {@link CodeChange}s are shown. */
public class OnboardPage extends BackButtonAppPage {

  /**
   * Lets the owner route straight to the issues page; onClickNext uses it when the Crashlytics kit
   * itself is being configured.
   */
  public interface IssuesPageNavigationHandler {

    void navigateToIssuesPage(PageTransitionHandler pageTransitionHandler);
  }

  private static final String ID = "Onboard";
  /**
   * Next-button labels: "Next" when the user applies the changes by hand or nothing remains to do,
   * "Apply" when the page writes the changes itself.
   */
  private static final String NEXT = "Next";
  private static final String APPLY = "Apply";

  /** Vertical offset of the Maven link, in px: {@value} */
  private static final int MAVEN_LINK_PADDING = 30;

  /**
   * Holds the instructions and the change list; it shares the CENTER slot with _switchTextPanel,
   * and only one of them is added at a time.
   */
  private final OnboardingPanel _onboardingPanel;
  private final IssuesPageNavigationHandler _issuesPageNavigationHandler;
  /**
   * Present only for kits in a KitGroup; the tab index is the kit's position in the group, which
   * getSelectedKit relies on.
   */
  private final Optional<TabPane> _tabPane;
  private final Optional<SwitchTextPanel> _switchTextPanel;
  private final IdeProject _project;
  private final Organization _org;
  private final Kit _kit;
  private final AndroidIde _ide;
  private final Optional<KitAccount> _kitAccount;
  private final KitAction _incomingKitAction;

  /**
   * True when the last lookup fell back to directions; it picks the Next label, decides whether
   * the workspace is set up at once, and tells OnboardingWorker whether to apply workspace
   * changes.
   */
  private boolean _codeChangesAreDirections;

  /**
   * The list last displayed, and the exact list OnboardingWorker applies; null until a lookup
   * succeeds.
   */
  private List<CodeChange> _onboardChanges;
  /**
   * Records which panel occupies CENTER, so each swap method only acts when the other panel is
   * showing.
   */
  private boolean _showingOnboardingPanel;
  /**
   * The running apply job, kept so dispose can cancel it.
   */
  private OnboardingWorker _onboardingWorker;
  /**
   * Progress sink handed to every Onboarder and told 100 when onboarding finishes.
   */
  private Callback<Progress> _callback;

  public OnboardPage(
      final AppPage backPage,
      final AndroidIde ide,
      IdeProject project,
      Organization org,
      Kit kit,
      Optional<KitAccount> kitAccount,
      KitAction incomingKitAction,
      IssuesPageNavigationHandler issuesPageNavigationHandler) {
    super(backPage, ID, EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON,
        PageConfig.SMALL_RIBBON));

    // Tab labels come from the group's tags and the kits in the same order, so tab i shows kit i.
    Optional<KitGroup> kitGroup = kit.getKitGroup();
    if (kitGroup.isPresent()) {
      _tabPane = Optional.of(createTabPaneForKitGroup(
          Iterables.toArray(kitGroup.get().kits(), Kit.class),
          Iterables.toArray(kitGroup.get().tags(), String.class)));
      // Want initial switch text presented upon navigation to this page.
      SwitchTextPanel switchTextPanel = new SwitchTextPanel(kitGroup.get().switchText);
      _switchTextPanel = Optional.of(switchTextPanel);
    } else {
      _tabPane = Optional.absent();
      _switchTextPanel = Optional.absent();
    }

    _project = project;
    _org = org;
    _kit = kit;
    _ide = ide;
    _kitAccount = kitAccount;
    _incomingKitAction = incomingKitAction;
    _issuesPageNavigationHandler = issuesPageNavigationHandler;

    // hold a no-op monitor by default, in case we can't find one
    _callback = new Callback<Progress>() {
      @Override
      public void call(Progress progress) {}};

    Optional<JLabel> mavenLabel = getMavenLabel();

    JLabel title = LayoutUtil.createTitleLabel(getTitleText(kit, incomingKitAction));
    title.setBorder(BorderFactory.createEmptyBorder(0, 9, 0, 0));

    JPanel northPanel = LayoutUtil.createTransparentPanel();
    northPanel.setLayout(MigBoxLayout.createYAxisLayout());
    northPanel.add(title, MigBoxLayout.FIX_Y);
    northPanel.add(Box.createVerticalStrut(10), MigBoxLayout.FIX_Y);
    if (mavenLabel.isPresent()) {
      northPanel.add(LayoutUtil.centerHorizontally(mavenLabel.get()), MigBoxLayout.FIX_Y);
    }

    if (_tabPane.isPresent()) {
      northPanel.add(_tabPane.get(), MigBoxLayout.FIX_Y);
    }

    northPanel.setBorder(BorderFactory.createEmptyBorder(18, 9, 0, 9));

    JPanel buttonPanel = LayoutUtil.createPageNavButtonPanel(Optional.of(getBackButton()),
        Optional.of(getNextButton()));

    // Starts with the directions wording; populateAccordion replaces it once the kind of changes
    // is known.
    _onboardingPanel = new OnboardingPanel(buildInstructionsText(true));

    setLayout(new BorderLayout());
    add(northPanel, BorderLayout.NORTH);
    add(_onboardingPanel, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);

    // The onboarding panel was just added to CENTER, so the swap methods start from that state.
    _showingOnboardingPanel = true;
  }

  /**
   * Kits and tags are parallel arrays; with tags [A, B], selecting index 1 shows the changes of
   * the second kit.
   */
  private TabPane createTabPaneForKitGroup(final Kit kits[], String[] tags) {
    TabPane tabPane = new TabPane(tags);
    tabPane.setSelectionListener(new TabPane.SelectionListener() {

      @Override
      public void onSelected(int selectedIndex) {
        showOnboardChanges(kits[selectedIndex]);
      }});
    return tabPane;
  }

  private String buildInstructionsText(boolean areDirections) {
    if (areDirections) {
      return "Make the following changes to your code:";
    }
    return "Fabric will make the following changes:";
  }

  @Override
  protected void dispose() {
    // cancel(false) does not interrupt a running apply, but done() sees isCancelled and returns,
    // so no page transition happens after disposal.
    if (_onboardingWorker != null) {
      _onboardingWorker.cancel(false);
      _onboardingWorker = null;
    }

    super.dispose();
  }

  /**
   * Skips empty changes; if a change cannot be rendered, an IOException yields a text-only panel,
   * so the change still appears in the list.
   */
  private void populateAccordion(Optional<Onboarder> optOnboarder, List<CodeChange> newOnboardChanges,
    boolean areDirections) {
    List<CollapsiblePanel> changePanels = new LinkedList<CollapsiblePanel>();
    boolean empty = true;

    for (CodeChange onboardChange : newOnboardChanges) {
      if (onboardChange.isEmpty()) {
        continue;
      }

      CollapsiblePanel codePanel;
      try {
        codePanel = CodePanelFactory.create(onboardChange, _codeChangesAreDirections);
      } catch (IOException e) {
        DeveloperTools.logW("Crashlytics could not create a representation of changes.", e);
        codePanel = CodePanelFactory.createWithJustText(onboardChange.getPrettyTitle(),
            "Crashlytics can't display this file.", false);
      }

      empty = false;
      changePanels.add(codePanel);
    }

    // there are just no changes to make
    if (empty) {
      // When nothing is left here: in a group where some other kit still has changes, show the
      // switch text so the user can choose another tab; otherwise carry on as if Next were
      // clicked.
      Optional<KitGroup> optKitGroup = _kit.getKitGroup();
      if (optKitGroup.isPresent() && !noKitsHaveChanges(optKitGroup.get().kits())) {
        showSwitchTextPanel();
        getNextButton().setText(NEXT);
      } else {
        onClickNext(); // just continue your day
      }
      return;
    }

    // Wording and button label both follow areDirections, so "Apply" appears only for automatic
    // changes.
    _onboardingPanel.setInstructionsText(buildInstructionsText(areDirections));
    getNextButton().setText(areDirections ? NEXT : APPLY);
    showOnboardingPanel();

    // directions are applied by hand, so set up the workspace right away
    if (areDirections && optOnboarder.isPresent()) {
      setupWorkspace(optOnboarder.get());
    }

    if (changePanels.size() == 0) {
      DeveloperTools.logD("Crashlytics did not find any changes to show.");
    }

    // Swaps in a fresh list each time; the old one is removed by replaceListView.
    _onboardingPanel.replaceListView(new AccordionListView(changePanels));
    DeveloperTools.logD("Crashlytics added a list of changes with " + changePanels.size()
        + " items.");
  }

  /**
   * Comparing with _onboardChanges avoids rebuilding the panels when the onboarder returns an
   * equal list. The new list is stored before the panels are built.
   */
  private void updateAccordion(Optional<Onboarder> optOnboarder,
      List<CodeChange> newOnboardChanges) {
    // only rebuild the list if the changes are different
    if (!CodeChange.isSame(newOnboardChanges, _onboardChanges)) {
      // Stored first because OnboardingWorker applies this field, and populateAccordion may itself
      // call onClickNext when every change is empty.
      _onboardChanges = newOnboardChanges;
      populateAccordion(optOnboarder, newOnboardChanges, _codeChangesAreDirections);
    } else {
      DeveloperTools.logD("Crashlytics found changes, but they were the same as the changes "
          + "currently being shown.");
    }
  }

  /**
   * If no Onboarder exists, logs and keeps the current display. If both the automatic changes and
   * the directions throw, it returns without touching the list or the flag.
   */
  private void showOnboardChanges(final Kit kit) {
    Optional<Onboarder> optOnboarder = getOnboarder(kit);
    if (!optOnboarder.isPresent()) {
      DeveloperTools.logE("Crashlytics aborted during onboarding", new RuntimeException());
      return;
    }

    // Reset on every lookup so an earlier fallback does not carry over to this kit.
    _codeChangesAreDirections = false;
    List<CodeChange> newOnboardChanges;
    try {
      newOnboardChanges = optOnboarder.get().getCodeChanges();
    } catch (OnboardException e1) {
      DeveloperTools.logW("Non-fatal exception attempting to generate onboarding code, "
          + "falling back to directions.", e1);

      try {
        newOnboardChanges = optOnboarder.get().getCodeChangeDirections();
        // Set only after the directions were obtained, so the flag stays false if this call
        // throws.
        _codeChangesAreDirections = true;
      } catch (OnboardException e2) {
        DeveloperTools.logE("Crashlytics tried to find changes, but they were missing", e2);
        return;
      }
    }

    updateAccordion(optOnboarder, newOnboardChanges);
  }

  // ===============================================================================================
  //  Overrides
  // ===============================================================================================

  @Override
  protected void onShow() {
    // Runs on every show, so edits made outside the page are picked up; updateAccordion skips the
    // rebuild when nothing changed.
    super.onShow();

    // show potential changes
    showOnboardChanges(getSelectedKit());
  }

  @Override
  public void onClickNext() {
    // Blocks a second click while work runs; OnboardingWorker.done re-enables Next after a
    // successful run.
    setNextEnabled(false);

    // Configuring the Crashlytics kit applies nothing here and hands off to the issues page.
    if (OnboardingConstants.isCrashlyticsKit(getSelectedKit())
        && KitAction.CONFIGURE.equals(_incomingKitAction)) {
      _issuesPageNavigationHandler.navigateToIssuesPage(getTransitionHandler());
      return;
    }
    // A new worker for each click; the field lets dispose cancel it.
    _onboardingWorker = new OnboardingWorker();
    _onboardingWorker.execute();
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }

  // ===============================================================================================
  //   Logic code
  // ===============================================================================================

  private Optional<Onboarder> getOnboarder(final Kit kit) {
    // Every Onboarder lookup uses the same project, org, account and progress callback.
    return _ide.getOnboarder(_project, _org, kit, _kitAccount, _callback);
  }

  /**
   * Builds the providers back to front, so the user sees Proguard directions, then build
   * properties, then post-configure documentation, then validation. Proguard directions and
   * validation use the page's own kit, while the other two use the selected kit.
   */
  private void requestTransition(PageTransitionHandler pageHandler) {
    List<CodeChange> proguardDirections = _ide.getProguardConfigurationDirections(_kit);

    Kit kit = getSelectedKit();

    final AppPageProvider appPageProvider = ValidationPage.buildAppPageProvider(_project, _org, _kit);
    final AppPageProvider postConfigAppPageProvider = PostConfigureDocumentationPage
        .buildAppPageProvider(appPageProvider, kit, _org);

    final AppPageProvider configureBuildPropertiesAppPageProvider = ConfigureBuildPropertiesPage
        .buildAppPageProvider(postConfigAppPageProvider, kit, _ide, _project, _org);

    AppPageProvider proguardAppPageProvider = DirectionsPage.buildAppPageProvider(
        DirectionsPage.Type.PROGUARD, proguardDirections, configureBuildPropertiesAppPageProvider,
        _org);

      // Only the first provider is requested; each provider hands on to the next, with _backPage
      // as the page to return to.
      proguardAppPageProvider.requestTransition(getCrashlyticsWindow(), _backPage, pageHandler);
  }

  /**
   * Skip directly to the next page if no onboarding is necessary. This method should be called when showing the page for the first time.
   */
  public void skipIfNeeded(final PageTransitionHandler pageHandler) {
    // A project that cannot be onboarded first gets a warning page whose continue action returns
    // to this page.
    if (!_project.isOnboardable()) {

      pageHandler.transition(new AarSupportWarningPage(_backPage, new AppPageProvider() {

        @Override
        public void requestTransition(AppWindow window, AppPage currentPage,
            PageTransitionHandler pageHandler) {
          pageHandler.transition(OnboardPage.this);

        }}, _org));

      return;
    }


    // if all of these map kits have no onboard changes, then simulate what
    // clicking the next button would do.
    if (noKitsHaveChanges(KitUtils.getKitsFromKitGroup(_kit))) {
      final Optional<Onboarder> onboarder = getOnboarder(_kit);

      new SwingWorker<Object, Object>() {

        // Runs on the event thread after doInBackground; it does not call get, so an exception
        // from setupWorkspace does not stop the transition.
        @Override
        public void done() {
          _callback.call(new Progress("...", 100));
          requestTransition(pageHandler);
        }

        @Override
        protected Object doInBackground() throws Exception {
          if (onboarder.isPresent()) {
            setupWorkspace(onboarder.get());
          }
          return null;
        }
      }.execute();
    } else {
      // forward along to onboard page
      pageHandler.transition(this);
    }
  }

  /**
   * Apply any changes required of the workspace/IDE.
   */
  private void setupWorkspace(Onboarder onboarder) {
    // Each workspace change is tried on its own; a failure is logged and the rest still run.
    for (WorkspaceChange workspaceChange : onboarder.getWorkspaceChanges()) {
      try {
        workspaceChange.applyChange();
      } catch (Exception e) {
        DeveloperTools.logE("Non-fatal exception while adding Crashlytics to build path.", e);
      }
    }
  }

  public Optional<JLabel> getMavenLabel() {
    if (!_project.isUsingMaven()) {
      return Optional.absent();
    }

    // The initializer block styles the link and places it at x 18, y equal to its own height plus
    // MAVEN_LINK_PADDING.
    return Optional.of((JLabel) new LinkLabel(
        "<HTML><U>Using Maven?</U></HTML>",
        "https://crashlytics.com/downloads/maven",
        2) {
      {
        setFont(UiConstants.TEXT_FONT);
        setIconTextGap(2);
        setSize(this.getPreferredSize());
        setNormalColor(UiConstants.COLOR_TEXT_NORMAL);
        setHoverColor(UiConstants.COLOR_TEXT_HOVER);
        setActiveColor(UiConstants.COLOR_TEXT_ACTIVE);
        setLocation(18, getHeight() + MAVEN_LINK_PADDING);
      }
    });
  }

  /**
   * With UPDATE and a pretty name "Answers" this yields "Update Answers in your project"; every
   * action other than UPDATE and UPGRADE gives the "Add ... to your project" wording.
   */
  public static String getTitleText(Kit kit, KitAction action) {
    switch (action) {
      case UPDATE:
        return "Update " + kit.getPrettyName() + " in your project";
      case UPGRADE:
        return "Upgrade " + kit.getPrettyName() + " in your project";
      default:
        return "Add " + kit.getPrettyName() + " to your project";
    }
  }

  /**
   * Gets the selected kit/mapping.
   */
  private Kit getSelectedKit() {
    // With a tab pane, maps the selected tab index into the group's kit list; without one, returns
    // the page's own kit.
    return _tabPane.transform(new Function<TabPane, Kit>() {

      @Override
      public Kit apply(TabPane input) {
        return Iterables.toArray(KitUtils.getKitsFromKitGroup(_kit), Kit.class)[input.getSelectedIndex()];
      }}).or(_kit);
  }

  /**
   * Checks if the given kits don't have any changes.
   */
  private boolean noKitsHaveChanges(Iterable<Kit> kits) {
    // Builds an Onboarder for every kit it checks; Iterables.all returns true for an empty list.
    return Iterables.all(kits, new Predicate<Kit>() {

      @Override
      public boolean apply(Kit kit) {
        return Onboarder.allEmpty(getOnboarder(kit));
      }});
  }

  /**
   * Updates view to show onboarding panel (vs. text shown when no changes are necessary) if needed.
   */
  private void showOnboardingPanel() {
    // Acts only for grouped kits and only when the text panel is showing; revalidate and repaint
    // make the swapped layout appear.
    if (_switchTextPanel.isPresent() && !_showingOnboardingPanel) {
      remove(_switchTextPanel.get());
      add(_onboardingPanel, BorderLayout.CENTER);
      revalidate();
      repaint();
      _showingOnboardingPanel = true;
    }
  }

  /**
   * Updates view to show text instead of {@link OnboardingPanel} since no changes are necessary if needed.
   */
  private void showSwitchTextPanel() {
    if (_switchTextPanel.isPresent() && _showingOnboardingPanel) {
      remove(_onboardingPanel);
      // BorderLayout puts a component added without a constraint in CENTER, the slot the
      // onboarding panel left.
      add(_switchTextPanel.get());
      revalidate();
      repaint();
      _showingOnboardingPanel = false;
    }
  }

  @Override
  public GoogleAnalyticsScreenView.Builder createScreenViewBuilder() {
    // Tags the analytics screen view with the organization id.
    return super.createScreenViewBuilder()
        .organizationId(_org.getId());
  }

  /**
   * Wraps up all the prettiness of the onboarding page with a list of changes that need to be applied.
   */
  private static final class OnboardingPanel extends JPanel {

    /**
     * Null until the first replaceListView call.
     */
    private AccordionListView _codeViews;
    private final JLabel _instructions;

    public OnboardingPanel(String instructionsText) {
      _instructions = new JLabel(instructionsText);
      layoutComponents();
    }

    public void setInstructionsText(String instructionsText) {
      _instructions.setText(instructionsText);
    }

    private void layoutComponents() {
      setLayout(new BorderLayout());
      setOpaque(false);

      // Intro text (instructions)
      _instructions.setFont(UiConstants.INTRO_FONT);
      _instructions.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
      _instructions.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
      add(_instructions, BorderLayout.NORTH);
    }

    /**
     * Removes the previous list first so CENTER holds only one list at a time.
     */
    public void replaceListView(AccordionListView codeViews) {
      if (_codeViews != null) {
        remove(_codeViews);
      }

      _codeViews = codeViews;
      add(_codeViews, BorderLayout.CENTER);

      revalidate();
      repaint();
    }
  }

  /**
   * Panel that wraps up the text from the appropriate {@link KitGroup}.
   */
  private static final class SwitchTextPanel extends JPanel {

    private final String _switchText;

    public SwitchTextPanel(String switchText) {
      _switchText = switchText;
      layoutComponents();
    }

    private void layoutComponents() {
      setLayout(new BorderLayout());
      setOpaque(false);

      // Intro text (switch text)
      JLabel switchTextLabel = new JLabel(UiUtils.toHtml(_switchText, "left"));
      switchTextLabel.setFont(UiConstants.INTRO_FONT);
      switchTextLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
      switchTextLabel.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
      add(switchTextLabel, BorderLayout.NORTH);
    }
  }

  /**
   * Applies the displayed changes off the event thread and moves on to the next pages when done.
   */
  private final class OnboardingWorker extends SwingWorker<Void, Void> {

    public OnboardingWorker() {
    }

    @Override
    protected Void doInBackground() throws Exception {
      // Looks up the Onboarder again for whichever kit is selected at click time.
      Optional<Onboarder> optOnboarder = getOnboarder(getSelectedKit());

      // apply workspace changes
      if (!_codeChangesAreDirections && optOnboarder.isPresent()) {
        setupWorkspace(optOnboarder.get());
      }

      // apply all of the code modifications
      for (CodeChange onboardChange : _onboardChanges) {
        onboardChange.applyChange();
      }

      return null;
    }

    @Override
    public void done() {
      // Set by dispose; returns early so a closed page does not transition.
      if (isCancelled()) {
        return;
      }

      try {
        get();
        _callback.call(new Progress("...", 100));

        requestTransition(getTransitionHandler(AppPage.AnimationType.SLIDE,
            AppPage.AnimationDirection.NORMAL));

        setNextEnabled(true);
      } catch (InterruptedException e) {
        // ignore
      } catch (ExecutionException e) {
        // Logs the underlying cause and shows an IDE error dialog; Next stays disabled.
        DeveloperTools.logE("Error occurred during onboard.", e.getCause());
        getCrashlyticsWindow()
            .getIde()
            .showError(
                "Crashlytics",
                "An error occurred adding Crashlytics to your project. If the problem persists, please contact Crashlytics support.",
                e);
      }
    }
  }
}
