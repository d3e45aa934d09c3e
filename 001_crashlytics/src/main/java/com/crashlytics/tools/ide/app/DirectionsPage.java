/*
 * Builds a wizard page that lists the code changes the user must make by hand, with one
 * collapsible panel per change under a title and instruction text chosen by Type.
 * buildAppPageProvider is the entry point: it wraps the page in a provider that builds the page
 * only when asked to transition, with the caller's current page as its back target. Next hands
 * control to the next provider given at build time, so these pages chain into a flow. An empty
 * change list drops the page from the flow entirely.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.GoogleAnalyticsScreenView;
import com.crashlytics.api.Organization;
import com.crashlytics.swing.AccordionListView;
import com.crashlytics.swing.CodePanelFactory;
import com.crashlytics.swing.CollapsiblePanel;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.google.common.base.Optional;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.IOException;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A page that will display a list of views that describe how code will be
 * changed. It is installer agnostic -- it can display a list of proguard
 * changes, layout changes, or any other set of code changes.
 */
public final class DirectionsPage extends BackButtonAppPage {
  /**
   * Each constant bundles the page id with the title and instruction text that
   * buildAppPageProvider passes to the private constructor.
   */
  public static enum Type {
    PROGUARD("Proguard Directions", TextResource.DirectionsPage_proguardTitle, TextResource.DirectionsPage_proguardInstructions),
    LAYOUT("Layout Directions", TextResource.DirectionsPage_layoutTitle, TextResource.DirectionsPage_layoutInstructions),
    CODE("Code Directions", TextResource.DirectionsPage_codeTitle, TextResource.DirectionsPage_codeInstructions),
    ;

    public final String id;
    public final String title;
    public final String instructions;

    private Type(String id, String title, String instructions) {
      this.id = id;
      this.title = title;
      this.instructions = instructions;
    }
  }

  private static final Font INTRO_FONT = UiConstants.INTRO_FONT;

  private final AppPageProvider _nextPageProvider;

  private final Organization _org;

  /**
   * Returning nextPageProvider itself for an empty list lets callers chain this page
   * unconditionally; with no changes the flow goes straight on to the next page.
   */
  public static AppPageProvider buildAppPageProvider(
      final Type type,
      final List<CodeChange> manualChanges,
      final AppPageProvider nextPageProvider,
      final Organization org) {
    if (manualChanges.isEmpty()) {
      return nextPageProvider;
    } else {
      return new AppPageProvider() {
        @Override
        public void requestTransition(
            final AppWindow window,
            final AppPage currentPage,
            final PageTransitionHandler pageHandler) {
          // The page is built here, at transition time, and currentPage becomes its back page, so
          // Back returns to whichever page asked for this transition.
          pageHandler.transition(
              new DirectionsPage(
                  type.id,
                  currentPage,
                  manualChanges,
                  nextPageProvider,
                  type.title,
                  type.instructions,
                  org));
        }
      };
    }
  }

  private DirectionsPage(
      final String id,
      final AppPage backPage,
      final List<CodeChange> manualChanges,
      final AppPageProvider nextPageProvider,
      final String titleText,
      final String instructions,
      final Organization org) {
    super(backPage, id, EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON, PageConfig.SMALL_RIBBON));
    _nextPageProvider = nextPageProvider;
    _org = org;

    final JLabel titleLabel = LayoutUtil.createTitleLabel(titleText);

    final JLabel instructionsLabel = createInstructionsLabel(instructions);
    instructionsLabel.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));

    final JPanel contentPanel = LayoutUtil.createTransparentPanel(new BorderLayout());
    contentPanel.add(instructionsLabel, BorderLayout.NORTH);
    // The change list sits in the center, so it takes the space left between the instructions
    // above and the navigation buttons below.
    contentPanel.add(createDirectionsView(manualChanges), BorderLayout.CENTER);

    final JPanel buttonPanel = LayoutUtil.createPageNavButtonPanel(Optional.of(getBackButton()), Optional.of(getNextButton()));

    setLayout(new BorderLayout());

    add(titleLabel, BorderLayout.NORTH);
    add(contentPanel, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);
  }

  @Override
  public void onClickNext() {
    // Next does not build the following page itself; it asks the provider given at construction,
    // passing this page as the current one and a forward slide transition.
    _nextPageProvider.requestTransition(
        getCrashlyticsWindow(),
        this,
        getTransitionHandler(
            AnimationType.SLIDE,
            AnimationDirection.NORMAL));
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }

  private JLabel createInstructionsLabel(final String instructions) {
    final JLabel instructionsLabel = new JLabel(UiUtils.toHtml(instructions, "left"));
    instructionsLabel.setFont(INTRO_FONT);
    instructionsLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    return instructionsLabel;
  }

  /**
   * Builds one panel per change in list order. If CodePanelFactory.create throws an IOException,
   * the warning is logged and a text-only panel titled with the change's pretty title takes its
   * place, so one unreadable file never drops the rest of the list.
   */
  private AccordionListView createDirectionsView(final List<CodeChange> manualChanges) {
    final List<CollapsiblePanel> accordionItems = new LinkedList<CollapsiblePanel>();

    for (CodeChange change : manualChanges) {
      CollapsiblePanel changeView;

      try {
        changeView = CodePanelFactory.create(change, true);
      } catch (IOException e) {
        DeveloperTools.logW("Crashlytics could not create a representation of changes.", e);
        changeView = CodePanelFactory.createWithJustText(change.getPrettyTitle(), "Crashlytics can't display this file.", false);
      }

      accordionItems.add(changeView);
    }

    DeveloperTools.logD("Crashlytics added a list of changes with " + accordionItems.size() + " items.");
    return new AccordionListView(accordionItems);
  }

  @Override
  public GoogleAnalyticsScreenView.Builder createScreenViewBuilder() {
    // Adds the organization id to the analytics screen view that the superclass builds.
    return super.createScreenViewBuilder().organizationId(_org.getId());
  }
}
