/*
 * Shows a form for entering an existing account's keys for a kit, with one hinted text field per
 * key name the kit reports, the reason text passed in and an info link when the kit has a key
 * provisioning dashboard. All fields share one document listener, so any edit re-runs the check
 * that enables Next only when every field is non-empty. On Next the field texts, keyed by KeyName,
 * become a KitAccount that is handed to the listener supplied by the caller. That listener decides
 * where the flow goes; this page never transitions on its own.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.api.GoogleAnalyticsScreenView;
import com.crashlytics.api.KitAccount;
import com.crashlytics.api.Organization;
import com.crashlytics.swing.HintedTextField;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.MigBoxLayout;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.android.onboard.KeyName;
import com.crashlytics.tools.android.onboard.Kit;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ExistingAccountDetailsPage extends BackButtonAppPage {
  public static final String ID = "ExistingAccountDetailsPage";

  /**
   * Implemented by the caller; it receives this page and a transition handler so it can move on to
   * whatever page follows once the keys are known.
   */
  public interface ExistingAccountPageUiListener {
    void onAccountInformationEntered(AppPage currentPage, PageTransitionHandler transitionHandler, KitAccount account);
  }

  private static final Font EXISTING_ACCOUNT_FONT =
      UiUtils.createFont("Lucida Grande", 14, Font.PLAIN);
  private static final int FIELD_WIDTH = 280;
  private static final int FIELD_HEIGHT = 33;

  /**
   * One-shot delay, in milliseconds, before the first key field is given focus.
   */
  private static final int FIRST_FIELD_FOCUS_DELAY_MS = 725;

  /**
   * Filled in the constructor with one entry per key name. allFormsFilled and onClickNext both
   * read this map, so a field missing from it is neither checked nor submitted.
   */
  private final Map<KeyName, HintedTextField> _keysToFormFields = new HashMap<KeyName, HintedTextField>();
  private final ExistingAccountPageUiListener _uiListener;

  private final Organization _org;

  public ExistingAccountDetailsPage(final AppPage backPage, final Kit kit, final String reasonForManualSetup, final ExistingAccountPageUiListener uiListener, final Organization org) {
    super(backPage, ID, EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON, PageConfig.SMALL_RIBBON));
    _uiListener = uiListener;
    _org = org;
    // All three document callbacks go to onFormUpdated, so typing, deleting and attribute changes
    // each re-evaluate the Next button.
    final DocumentListener documentListener = new DocumentListener() {
      @Override public void insertUpdate(final DocumentEvent documentEvent) {
        onFormUpdated();
      }

      @Override public void removeUpdate(final DocumentEvent documentEvent) {
        onFormUpdated();
      }

      @Override public void changedUpdate(final DocumentEvent documentEvent) {
        onFormUpdated();
      }
    };

    final JLabel instructionLabel = new JLabel(UiUtils.toHtml(reasonForManualSetup, "center"), SwingConstants.CENTER);
    instructionLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    instructionLabel.setFont(EXISTING_ACCOUNT_FONT);

    final JPanel contentPanel = LayoutUtil.createYAxisMigBoxPanel(10);
    contentPanel.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));

    // The info message is added only when the kit has a dashboard URL. pluralize picks the
    // singular or plural text from the key count, and the format fills in the URL first and the
    // kit's pretty name second.
    if (kit.getKeyProvisioningDashboardUrl().isPresent()) {
      final String keyProvisioningMessage = UiUtils.pluralize(kit.getAccountKeyNames().size(), TextResource.ExisitingAccountDetailsPage_infoMessageSingular,
          TextResource.ExisitingAccountDetailsPage_infoMessagePlural);

      final JComponent infoLabel = createInfoLabel(String.format(keyProvisioningMessage, kit.getKeyProvisioningDashboardUrl().get(),
          kit.getPrettyName()));
      contentPanel.add(infoLabel, MigBoxLayout.FIX_Y);
    }
    contentPanel.add(Box.createVerticalStrut(30), MigBoxLayout.FIX_Y);
    contentPanel.add(instructionLabel, MigBoxLayout.FIX_Y);
    contentPanel.add(Box.createVerticalStrut(5), MigBoxLayout.FIX_Y);

    // Holds the first field created, in the iteration order of getAccountKeyNames, as the one to
    // focus.
    HintedTextField firstField = null;

    for (KeyName key : kit.getAccountKeyNames()) {
      final HintedTextField keyField = createKeyField(key, documentListener);
      contentPanel.add(LayoutUtil.centerHorizontally(keyField), MigBoxLayout.FIX_Y);
      if (firstField == null) {
        firstField = keyField;
      }
      _keysToFormFields.put(key, keyField);
    }
    // Copied into a final local so the anonymous timer listener can capture it.
    final HintedTextField finalFirstField = firstField;
    // The timer fires once, on the event dispatch thread, after the delay. With no key names
    // firstField stays null, and the null check skips the focus request.
    final Timer timer = new Timer(FIRST_FIELD_FOCUS_DELAY_MS, new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        if (finalFirstField != null) {
          finalFirstField.requestFocus();
        }
      }
    });
    timer.setRepeats(false);
    timer.start();

    final JLabel titleLabel = LayoutUtil.createTitleLabel(String.format("Existing %s account", kit.getPrettyName()));

    final JPanel buttonPanel = LayoutUtil.createPageNavButtonPanel(
        Optional.of(getBackButton()),
        Optional.of(getNextButton()));

    setLayout(new BorderLayout());
    add(titleLabel, BorderLayout.NORTH);
    add(contentPanel, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.SOUTH);

    // Sets the initial Next state once every field is registered. With no key names, Iterables.all
    // over an empty collection is true, so Next starts enabled.
    onFormUpdated();
  }

  private JComponent createInfoLabel(String onboardingMessage) {
    final BrowserPane browserPane = new BrowserPane(onboardingMessage, UiConstants.FONT_DEFAULT.getSize());
    browserPane.setPreferredSize(new Dimension(1,1));
    return browserPane;
  }

  private HintedTextField createKeyField(final KeyName key, final DocumentListener documentListener) {
    final HintedTextField textField = new HintedTextField(
        key.getPrettyName(),
        UiConstants.COLOR_HINT_TEXT,
        UiConstants.FORM_HINT_FONT,
        2);
    textField.getDocument().addDocumentListener(documentListener);
    textField.setPreferredSize(new Dimension(FIELD_WIDTH, FIELD_HEIGHT));
    return textField;
  }

  private void onFormUpdated() {
    setNextEnabled(
        allFormsFilled());
  }

  /**
   * True only when every registered field's text is non-empty; whitespace counts as filled because
   * only isEmpty is checked.
   */
  private boolean allFormsFilled() {
    return Iterables.all(
        _keysToFormFields.values(),
        new Predicate<HintedTextField>() {
          @Override
          public boolean apply(@Nullable final HintedTextField field) {
            return !field.getText().isEmpty();
          }
        });
  }

  @Override
  public void onClickNext() {
    // Maps.transformValues returns a lazy view, so each value is the field's text at the moment it
    // is read, not a snapshot taken here.
    final Map<KeyName, String> keysToValues = Maps.transformValues(_keysToFormFields, new Function<HintedTextField, String>() {
      @Override @Nullable public String apply(final HintedTextField input) {
        return input.getText();
      }
    });
    _uiListener.onAccountInformationEntered(this, getTransitionHandler(), KitAccount.fromKeys(
      keysToValues
    ));
  }

  @Override
  public boolean isInterruptable() {
    return false;
  }

  @Override
  public GoogleAnalyticsScreenView.Builder createScreenViewBuilder() {
    return super.createScreenViewBuilder().organizationId(_org.getId());
  }
}
