/*
 * Shows a multi-step tutorial for one kit feature. It has a header with the feature name and a
 * close control, an HTML area for the current step, and a bottom bar with back, next/done and an
 * "n/total" tracker. Every step change goes through setHtmlPanelStep, which updates
 * _currentStepIndex, the buttons, the tracker and the link handler together. Next records an
 * analytics event on each click; on the last step it records a completion event and calls the
 * dismiss listener instead of advancing. The constructor ends by showing step 0, so all controls
 * hold real values before the panel is displayed.
 */
package com.crashlytics.swing;

import com.crashlytics.api.GoogleAnalyticsApi;
import com.crashlytics.api.GoogleAnalyticsEvent;
import com.crashlytics.api.KitFeaturesDetail;
import com.crashlytics.api.Organization;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.ide.app.KitFeaturePage;
import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.ide.app.TextResource;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class KitFeaturePanel extends JPanel {
  private static final Color BACKGROUND_COLOR = Color.WHITE;

  private final Organization _org;
  private final Kit _kit;
  private final PageButton _backButton;
  private final PageButton _nextButton;
  private final JLabel _stepTrackerLabel;
  private final GoogleAnalyticsApi _googleAnalyticsApi;
  private HtmlPanel _htmlPanel;
  private final KitFeaturesDetail.Feature _kitFeature;
  /**
   * Index of the step on screen; only setHtmlPanelStep writes it, and only after the step lookup
   * succeeds, so a failed lookup leaves it unchanged.
   */
  private int _currentStepIndex = 0;

  public KitFeaturePanel(
      final Organization org,
      final Kit kit,
      final KitFeaturesDetail.Feature kitFeature,
      final KitFeaturePage.OnDismissListener onDismissListener,
      final GoogleAnalyticsApi googleAnalyticsApi) {
    super(new BorderLayout());
    _org = org;
    _kit = kit;
    _kitFeature = kitFeature;
    _googleAnalyticsApi = googleAnalyticsApi;

    JLabel featureName = new JLabel(_kitFeature.name);
    featureName.setFont(UiUtils.createFont("Roboto-Thin", 18, Font.PLAIN));
    featureName.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    featureName.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 0));

    LinkLabel dismissButton = new LinkLabel();
    dismissButton.setNormalIcon(Resources.createIcon("resources/controls/control.close.normal.png"));
    dismissButton.setHoverIcon(Resources.createIcon("resources/controls/control.close.hover.png"));
    dismissButton.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
    dismissButton.setAction(new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        onDismissListener.onDismiss();
      }
    });

    JPanel headerPanel = LayoutUtil.createTransparentPanel(new BorderLayout());
    headerPanel.add(dismissButton, BorderLayout.WEST);
    headerPanel.add(Box.createHorizontalStrut(30), BorderLayout.EAST);
    headerPanel.add(featureName, BorderLayout.CENTER);
    add(headerPanel, BorderLayout.NORTH);

    _htmlPanel = new HtmlPanel(new TopShadowPainter(10, 0.5f, 0.0f));
    add(_htmlPanel, BorderLayout.CENTER);

    JPanel navPanel = LayoutUtil.createTransparentPanel(new BorderLayout());
    navPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    _backButton = new PageButton(TextResource.KitFeaturePanel_back);
    _backButton.setColorScheme(ColorSchemes.BUTTON_COLOR_SCHEME_ON_LIGHT_BACKGROUND);
    _backButton.setPreferredSize(new Dimension(52, 29));
    _backButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        // Back is enabled only when the index is above 0 (see setHtmlPanelStep), so this moves one
        // step earlier.
        setHtmlPanelStep(_currentStepIndex - 1);
      }
    });
    navPanel.add(makeFixedWidthWrapper(_backButton), BorderLayout.WEST);

    // Text is computed for index 0 before any step is shown, so a one-step feature starts with the
    // done label.
    _nextButton = new PageButton(getNextButtonTextForStep(_currentStepIndex));
    _nextButton.setColorScheme(ColorSchemes.BUTTON_COLOR_SCHEME_ON_LIGHT_BACKGROUND);
    _nextButton.setPreferredSize(new Dimension(52, 29));
    _nextButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        int newStep = _currentStepIndex + 1;
        // newStep equals stepCount only when the last step is showing. With 3 steps, a click on
        // index 2 gives 3, which completes and dismisses instead of looking up a fourth step.
        if (newStep == _kitFeature.stepCount()) {
          GoogleAnalyticsEvent event = new GoogleAnalyticsEvent.Builder(
              "Kit Feature", "Completed")
              .featureName(_kitFeature.name)
              .kitName(_kit.getPrettyName())
              .organizationId(_org.getId()).build();
          _googleAnalyticsApi.recordEvent(event);
          onDismissListener.onDismiss();
        } else {
          GoogleAnalyticsEvent event = new GoogleAnalyticsEvent.Builder("Kit Feature", "Click Next")
              .featureName(_kitFeature.name)
              .kitName(_kit.getPrettyName())
              .organizationId(_org.getId()).build();
          _googleAnalyticsApi.recordEvent(event);
          setHtmlPanelStep(newStep);
        }
      }
    });
    navPanel.add(makeFixedWidthWrapper(_nextButton), BorderLayout.EAST);

    _stepTrackerLabel = new JLabel("");
    _stepTrackerLabel.setForeground(UiConstants.COLOR_TEXT_SECONDARY);
    navPanel.add(LayoutUtil.centerHorizontally(_stepTrackerLabel), BorderLayout.CENTER);

    // These components get an opaque white fill so the bottom bar is solid even though the panel
    // itself is non-opaque.
    for (JComponent comp : Lists.newArrayList(_nextButton, _backButton, _stepTrackerLabel, navPanel)) {
      comp.setBackground(BACKGROUND_COLOR);
      comp.setOpaque(true);
    }

    add(navPanel, BorderLayout.SOUTH);
    setOpaque(false);
    // Fills the HTML, tracker, back-button state and link handler for the first step; until this
    // call the tracker is empty and back is still enabled.
    setHtmlPanelStep(0);
  }

  /**
   * Wraps the component in a centered transparent panel that keeps the component's preferred size.
   */
  private JComponent makeFixedWidthWrapper(JComponent component) {
    JComponent wrapper = LayoutUtil.createTransparentPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    wrapper.add(Box.createHorizontalStrut(component.getWidth()));
    wrapper.add(component);
    // The wrapper takes the component's preferred size, so the 52x29 set on each button also fixes
    // the wrapper's size in the BorderLayout side slots.
    wrapper.setPreferredSize(component.getPreferredSize());
    return wrapper;
  }

  /**
   * Fetches the step first and commits nothing if that throws. On success it stores the index and
   * refreshes the HTML, the back enabled state, the next text, the tracker and the link handler.
   * For example, index 1 of 4 disables nothing and shows "2/4".
   */
  private void setHtmlPanelStep(int newStepIndex) {
    try {
      KitFeaturesDetail.Step currentStep = _kitFeature.getStep(newStepIndex);
      _currentStepIndex = newStepIndex;
      _htmlPanel.setHtml(currentStep.getDefaultLanguage().html);
      _backButton.setEnabled(newStepIndex > 0);
      _nextButton.setText(getNextButtonTextForStep(newStepIndex));
      _stepTrackerLabel.setText((newStepIndex + 1) + "/" + _kitFeature.stepCount());
      // A new handler for each step, so snippet links in the HTML copy from this step's snippets.
      _htmlPanel.setNavigationHandler(
          new KitFeatureTutorialNavigationHandler(currentStep));
    } catch (KitFeaturesDetail.Feature.InvalidStepIndexException e) {
      // Logs the bad index and leaves the panel on the step it was showing.
      DeveloperTools.logE(
          "Cannot show new step for KFT, tried to get " + newStepIndex + " of " + _kitFeature.steps.length, e);
    }
  }

  private String getNextButtonTextForStep(int stepIndex) {
    // Done only for the last index: with stepCount 3, index 2 gives 2 + 1 == 3.
    return (stepIndex + 1) == _kitFeature.stepCount()
        ? TextResource.KitFeaturePanel_done
        : TextResource.KitFeaturePanel_next;
  }

}
