/*
 * A wizard page that shows one labelled input for each configurable build property of a kit and
 * its onboardable kits, prefilled from the project's current build values, and writes the entered
 * values into the project when Next is clicked. buildAppPageProvider decides whether the page is
 * shown at all, otherwise handing back the next provider unchanged. Each onShow re-reads project
 * values into changed fields only. onClickNext snapshots the fields on the UI thread into an
 * OnboardingWorker that applies code changes in the background and, on success, asks the next
 * provider for the following page; Back cancels a pending worker first.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.GoogleAnalyticsScreenView;
import com.crashlytics.api.Organization;
import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.MigBoxLayout;
import com.crashlytics.swing.PropertyInputPanel;
import com.crashlytics.swing.TransparentWidthTrackingScrollablePanel;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.BuildProperty;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.android.onboard.Onboarder;
import com.crashlytics.tools.android.onboard.kits.KitUtils;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.android.AndroidIde;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;

public class ConfigureBuildPropertiesPage extends BackButtonAppPage {
  private static final String ID = "ConfigureBuildPropertiesPage";
  private static final String TITLE_TEXT = "Set properties for your binaries";
  public static final String INSTRUCTIONS_TEXT
    = "<b>In your build.gradle:</b>";

  /**
   * Provider asked for the following page once onboarding has succeeded.
   */
  private AppPageProvider _next;
  /**
   * Kept separately because the superclass clears its own back reference on Back; done passes this
   * page to the next provider as the current page.
   */
  private AppPage _back;
  private final AndroidIde _ide;
  private final IdeProject _project;
  private final Organization _org;
  private OnboardingWorker _onboardWorker;
  /**
   * Ordered set of configurable properties, fixed at construction; it drives both the layout and
   * the values collected on Next.
   */
  private final Iterable<BuildProperty> _buildProperties;
  /**
   * Property name to its input field, filled during layoutComponents by addPropertyField.
   */
  private final Map<String, PropertyInputPanel> _propertyFieldIndex;
  /**
   * Last value read from the project for each name, so onShow overwrites only the fields whose
   * project value changed and keeps the user's edits otherwise.
   */
  private final Map<String, String> _parsedProperties;


  public ConfigureBuildPropertiesPage(AppPage backPage,
                                      AppPageProvider next,
                                      Kit kit,
                                      AndroidIde ide,
                                      IdeProject project,
                                      Organization org) {
    super(backPage,
          ID,
          EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON, PageConfig.SMALL_RIBBON));

    _next = next;
    _back = backPage;
    _ide = ide;
    _project = project;
    _org = org;
    // The kit is expanded to its onboardable group, so properties of every kit in the group are
    // offered.
    Iterable<Kit> onboardableKits = KitUtils.getOnboardableKitsFromKitGroup(kit);
    _buildProperties = getConfigurableBuildProperties(onboardableKits);
    _propertyFieldIndex = new HashMap<String, PropertyInputPanel>();
    _parsedProperties = new HashMap<String, String>();
    // Layout must follow the assignments above, because it reads _buildProperties and fills
    // _propertyFieldIndex.
    layoutComponents();
  }

  @Override
  public void onShow() {
    super.onShow();
    // Runs on every showing, so edits made to the build files while the page was away show up
    // here.
    populateTextFields(parseProperties(_project, _buildProperties));
  }

  @Override
  public void onClickNext() {
    // Next stays disabled while the worker runs; done re-enables it after a success or an
    // execution failure.
    setNextEnabled(false);
    _onboardWorker = new OnboardingWorker();
    _onboardWorker.execute();
  }

  @Override
  public void onClickBack() {
    if (_onboardWorker != null) {
      // cancel(false) does not interrupt a running doInBackground, but done sees isCancelled and
      // skips the transition.
      _onboardWorker.cancel(false);
      _onboardWorker = null;
    }
    super.onClickBack();
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }

  public static AppPageProvider buildAppPageProvider(final AppPageProvider nextPageProvider,
                                                     final Kit kit,
                                                     final AndroidIde ide,
                                                     final IdeProject project,
                                                     final Organization org) {
    // Decided from the kit's own property list: with no properties the page is skipped by
    // returning the next provider itself.
    if (kit.getBuildProperties().size() == 0) {
      return nextPageProvider;
    }

    return new AppPageProvider() {
      @Override
      public void requestTransition(AppWindow window, AppPage currentPage, PageTransitionHandler pageHandler) {
        // The page being left becomes this page's back page.
        pageHandler.transition(new ConfigureBuildPropertiesPage(currentPage, nextPageProvider, kit, ide, project, org));
      }
    };
  }

  private static void addPropertyField(JComponent parent,
                                       TransparentWidthTrackingScrollablePanel panel,
                                       final BuildProperty property,
                                       final Map<String, PropertyInputPanel> fieldMap,
                                       final AppWindow appWindow) {

    JLabel description = createPropertyDescription(property.description);

    // PATH properties get a button that opens a directory chooser; all other types get a plain
    // field.
    final PropertyInputPanel field
      = new PropertyInputPanel(
          property.type == BuildProperty.Type.PATH
            ? PropertyInputPanel.Decoration.BUTTON
            : PropertyInputPanel.Decoration.NONE,
          property.name,
          property.value,
          new PropertyInputPanel.ButtonPressedCallback() {
            @Override
            public String pressed(String currentValue) {
              // A chosen directory replaces the value with its path; if nothing is chosen the
              // current value is returned unchanged.
              return new DirectorySelector(appWindow, "")
                .getDirectory(Optional.of(currentValue))
                .transform(new Function<File, String>() {
                    @Override
                    public String apply(File input) {
                      return input.getPath();
                    }
                  })
                .or(currentValue);
            }
          });
    field.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
    panel.add(description, MigBoxLayout.FIX_Y);
    panel.add(field, MigBoxLayout.FIX_Y);

    // One adapter is registered on both the field panel and the page, so a click on either forces
    // this field to lose focus.
    MouseAdapter forceFocusLoss = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent mouseEvent) {
          super.mouseClicked(mouseEvent);
          field.forceFocusLost();
        }
      };
    panel.addMouseListener(forceFocusLoss);
    parent.addMouseListener(forceFocusLoss);
    // Keyed by name, so a later property with the same name replaces the earlier field in the
    // index.
    fieldMap.put(property.name, field);
  }

  private static JLabel createPropertyDescription(String text) {
    JLabel description = new JLabel(UiUtils.toHtml(text, "left"));
    description.setOpaque(false);

    description.setFont(UiConstants.INTRO_FONT);
    description.setForeground(UiConstants.COLOR_TEXT_PRIMARY);

    description.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
    return description;
  }

  private void layoutComponents() {
    this.setLayout(new BorderLayout());

    JLabel titleLabel
      = LayoutUtil.createTitleLabel(TITLE_TEXT);
    titleLabel.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));

    JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout());
    contentPanel.setOpaque(false);
    contentPanel.setBorder(
        BorderFactory.createCompoundBorder(
          BorderFactory.createEmptyBorder(0, 18, 18, 18),
          BorderFactory.createMatteBorder(1, 0, 1, 0, UiConstants.SEPARATOR_COLOR)));


    JLabel instructionsLabel = new JLabel(UiUtils.toHtml(INSTRUCTIONS_TEXT, "left"));
    instructionsLabel.setFont(UiConstants.INTRO_FONT);
    instructionsLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    instructionsLabel.setOpaque(false);
    instructionsLabel.setBorder(BorderFactory.createEmptyBorder(9, 0, 18, 0));
    // Holds a description label and an input field for each property
    TransparentWidthTrackingScrollablePanel propertyFieldPanel
      = new TransparentWidthTrackingScrollablePanel();

    propertyFieldPanel.setLayout(MigBoxLayout.createYAxisLayout());
    for(BuildProperty property : _buildProperties) {
      addPropertyField(this, propertyFieldPanel, property, _propertyFieldIndex, getCrashlyticsWindow());
    }

    final CustomScrollPane scrollPanel
      = new CustomScrollPane(propertyFieldPanel);
    scrollPanel.setBorder(BorderFactory.createEmptyBorder());
    scrollPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrollPanel.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    contentPanel.add(instructionsLabel, BorderLayout.NORTH);
    contentPanel.add(scrollPanel, BorderLayout.CENTER);

    JPanel buttonPanel = LayoutUtil.createPageNavButtonPanel(Optional.of(this
        .getBackButton()), Optional.of(this.getNextButton()));

    this.add(titleLabel, BorderLayout.NORTH);
    this.add(contentPanel, BorderLayout.CENTER);
    this.add(buttonPanel, BorderLayout.SOUTH);
  }

  private static Optional<Map<String, String>> parseProperties(IdeProject project,
                                                               Iterable<BuildProperty> buildProperties) {
    Function<BuildProperty, String> getBuildPropertyName = new Function<BuildProperty, String>() {
      @Override
      public String apply(BuildProperty buildProperty) {
        return buildProperty.name;
      }
    };
    List<String> configurableBuildPropertyKeys = Lists.newArrayList(Iterables.transform(buildProperties, getBuildPropertyName));
    // The keys requested are exactly the configurable property names; an absent result leaves all
    // fields untouched.
    return project.getBuildPropertyValues(configurableBuildPropertyKeys);
  }

  private void populateTextFields(Optional<Map<String, String>> parsedProps) {
    if (!parsedProps.isPresent()) {
      return;
    }
    for (Map.Entry<String, String> entry : parsedProps.get().entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();

      // A value counts as changed when the key was never read before or when its new value differs
      // from the last one read.
      boolean valueHasChanged
        = !_parsedProperties.containsKey(key) ||
          !_parsedProperties.get(key).equals(value);

      if (valueHasChanged) {
        // Expects each returned key to be one of the requested names, each of which has a field in
        // the index.
        _propertyFieldIndex.get(key).setValue(value);
        _parsedProperties.put(key, value);
      }
    }
  }

  private Set<BuildProperty> finalizeTextFields() {
    ImmutableSet.Builder<BuildProperty> setBuilder = new ImmutableSet.Builder<BuildProperty>();

    for (BuildProperty property : _buildProperties) {
      if (_propertyFieldIndex.containsKey(property.name)) {
        PropertyInputPanel field = _propertyFieldIndex.get(property.name);
        // Focus is forced off before the value is read, and this runs on the UI thread when the
        // worker is constructed.
        field.forceFocusLost();
        // Only the value is taken from the field; name, description, type and configurable flag
        // are copied from the original property.
        setBuilder.add(new BuildProperty(property.name,
                                         field.getValue(),
                                         property.description,
                                         property.type,
                                         property.isConfigurable));
      }
    }

    return setBuilder.build();
  }

  private static Set<BuildProperty> getConfigurableBuildProperties(Iterable<Kit> kits) {
    Iterable<BuildProperty> configurableProperties = Iterables.filter(
      KitUtils.collectBuildProperties(kits),
      new Predicate<BuildProperty>() {
          @Override
          public boolean apply(BuildProperty buildProperty) {
            return buildProperty.isConfigurable;
        }
      });

    // The LinkedHashSet keeps the collected order and drops duplicates by BuildProperty equality.
    return Sets.newLinkedHashSet(configurableProperties);
  }

  private class OnboardingWorker extends SwingWorker<Void, Void> {
    // Read when the worker is created, on the UI thread.
    private final Set<BuildProperty> _propertyValues = finalizeTextFields();

    @Override
    protected Void doInBackground() throws Exception {
      // With no onboarder nothing is changed, and the run still counts as a success.
      Optional<Onboarder> buildPropertiesOnboarder
        = _ide.getBuildPropertiesOnboarder(_project, _propertyValues);

      if (buildPropertiesOnboarder.isPresent()) {
        for (CodeChange change : buildPropertiesOnboarder.get().getCodeChanges()) {
          change.applyChange();
        }
      }
      return null;
    }

    @Override
    public void done() {
      if (isCancelled()) {
        return;
      }
      try {
        get();
        // The transition is requested before Next is re-enabled, with _back passed as the current
        // page.
        _next.requestTransition(getCrashlyticsWindow(), _back, getTransitionHandler());
        setNextEnabled(true);
      } catch (InterruptedException e) {
      } catch (ExecutionException e) {
        // On failure the page stays put, the error is logged and Next is re-enabled so the user
        // can try again.
        DeveloperTools.logE("Error occurred during onboarding of build properties.", e);
        setNextEnabled(true);
      }
    }
  }

  @Override
  public GoogleAnalyticsScreenView.Builder createScreenViewBuilder() {
    // Screen views from this page also carry the organization's id.
    return super
      .createScreenViewBuilder()
      .organizationId(_org.getId());
  }
}
