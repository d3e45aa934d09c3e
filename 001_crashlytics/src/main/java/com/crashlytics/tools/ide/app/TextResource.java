/*
 * Fills these fields once, at class initialization, by reflecting over its own public fields and
 * copying the same-named bundle entries into them; after that each read is a plain static field
 * access. The bundle is looked up with the default locale of that moment and through this class's
 * own class loader. As a result, changing the default locale later does not change any string.
 */
package com.crashlytics.tools.ide.app;

import com.crashlytics.swing.UiConstants;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Holds every UI string as a public static field. The static initializer at the end fills each
 * field from the bundle that UiConstants.TEXT_RESOURCE names, under the field's own name, so the
 * strings are there before any caller can read one. For example, the accept button on
 * TermsOfServicePage gets its text from TermsOfServicePage_acceptTerms when it is built. Most keys
 * follow the pattern of owning class, underscore, then key, and references must match these exact
 * spellings. A key missing from the bundle fails class initialization.
 */
public final class TextResource {

  /**
   * The fields are not final because the static initializer assigns them through Field.set, which
   * throws IllegalAccessException on a static final field.
   */
  public static String DirectionsPage_layoutTitle;

  public static String DirectionsPage_codeTitle;

  public static String DirectionsPage_proguardTitle;

  public static String DirectionsPage_layoutInstructions;

  public static String DirectionsPage_codeInstructions;

  public static String DirectionsPage_proguardInstructions;

  public static String AppIconNameLabel_defaultAppName;

  public static String AppIconNameLabel_defaultBundleId;

  public static String AppPage_backButton;

  public static String AppPage_nextButton;

  public static String AppPage_okayButton;

  public static String AppPage_licensesButton;

  public static String CrashlyticsBridgeImpl_notificationTitle;

  public static String CrashlyticsBridgeImpl_notificationContent;

  public static String AccountProvisioningPage_needAccountMessage;

  public static String AccountProvisioningPage_alreadyHaveAccount;

  public static String AccountProvisioningPage_createAccountButton;

  /**
   * Singular and plural texts are separate entries; choosing between them by count is up to the
   * caller, since the bundle applies no plural rules.
   */
  public static String AppPageController_pluralEnterKey;

  public static String AppPageController_singularEnterKey;

  public static String AppPageController_accountProvisioningError;

  public static String AppPageController_keyExistsError;

  public static String LoginPage_email;

  public static String LoginPage_password;

  public static String LoginPage_invalid;

  public static String LoginPage_networkProblem;

  public static String TermsOfServicePage_acceptTerms;

  public static String AarSupportWarningPage_title;

  public static String AarSupportWarningPage_instructions;

  public static String AarSupportWarningPage_nextButton;

  public static String OnboardPage_applyButton;

  public static String OnboardPage_nextButton;

  public static String ProjectSelectionPage_noOrgs;

  public static String ProjectSelectionPage_readMore;

  public static String ProjectSelectionPage_safeMsg;

  public static String ProjectSelectionPage_doneMsg;

  public static String ProjectSelectionPage_cancelButton;

  public static String ProjectSelectionPage_title;

  public static String ProjectSelectionPage_titleLegacy;

  public static String KitSelectionRowButton_newStatus;

  public static String KitSelectionRowButton_upgradeStatus;

  public static String KitSelectionRowButton_updateStatus;

  public static String KitSelectionRowButton_pendingStatus;

  public static String KitSelectionRowButton_detectingStatus;

  public static String KitSelectionRowButton_installedStatus;

  /**
   * These status keys repeat the KitSelectionRowButton suffixes, but each field is its own bundle
   * entry, so both sets must be present even when their texts match.
   */
  public static String KitSelectionRow_newStatus;

  public static String KitSelectionRow_upgradeStatus;

  public static String KitSelectionRow_updateStatus;

  public static String KitSelectionRow_pendingStatus;

  public static String KitSelectionRow_detectingStatus;

  public static String KitSelectionRow_installedStatus;

  public static String KitSelectionRowStatus_detectingStatus;

  public static String KitSelectionRowStatus_kitPendingStatus;

  public static String KitSelectionRowStatus_installedStatus;

  public static String KitSelectionRowStatus_updateAvailableStatus;

  public static String KitSelectionRowStatus_upgradeRequiredStatus;

  public static String KitSelectionPage_noKitsAvailable;

  public static String KitSelectionPage_allKitsTitle;

  public static String KitFeaturePanel_back;

  public static String KitFeaturePanel_next;

  public static String KitFeaturePanel_done;

  public static String KitFeatureSelectionPanel_callToAction;

  public static String KitFeatureSelectionPanel_kitFeatureHeader;

  public static String ValidationPage_title;

  public static String ValidationPage_launchInstructions;

  public static String ValidationPage_doneButton;

  public static String ValidationPage_answersMsg1;

  public static String ValidationPage_answersMsg2;

  public static String ValidationPage_answersLink;

  public static String ValidationPage_twitterMsg1;

  public static String ValidationPage_twitterMsg2;

  public static String ValidationPage_twitterLink;

  public static String ValidationPage_mopubMsg1;

  public static String ValidationPage_mopubMsg2;

  public static String ValidationPage_mopubLink;

  public static String ValidationPage_appValidatedMsg;

  public static String ValidationPage_appNotValidatedMsg;

  public static String TwitterFeatureSelecttionPage_title;

  public static String TwitterAppSetupPage_title;

  public static String MoPubAdPickerPage_title;

  public static String MoPubAdPickerPage_bannerDescription;

  public static String MoPubAdPickerPage_nativeDescription;

  public static String MoPubAdPickerPage_fullscreenDescription;

  /**
   * Lookups use the field name verbatim, so the bundle entry must carry this exact spelling.
   */
  public static String ExisitingAccountDetailsPage_infoMessageSingular;

  public static String ExisitingAccountDetailsPage_infoMessagePlural;

  /**
   * Each Legacy key is a separate entry beside its plain counterpart; for example, LoginPage_email
   * and LoginPage_emailLegacy must both exist.
   */
  public static String LoginPage_emailLegacy;

  public static String LoginPage_passwordLegacy;

  public static String OrgSelectionPage_titleLegacy;

  public static String OrgSelectionPage_title;

  public static String ForgotPasswordLabel_label;

  public static String OtaPeoplePage_addButton;

  public static String DistributionsBg_uploadFile;

  public static String DistributionsPanel_only1File;

  public static String DistributionsPanel_notFile;

  public static String DistributionsPanel_exception;

  public static String DistributionStatusSummaryPanel_builds;

  public static String DistributionStatusSummaryPanel_people;

  public static String DistributionStatusSummaryPanel_person;

  public static String DistributionStatusSummaryPanel_accepted;

  public static String DistributionStatusSummaryPanel_installed;

  public static String OtaReleaseNotesPage_distributeButton;

  public static String ReleaseNotesPage_subtitle;

  public static String ReleaseNotesPage_title;

  public static String FormFactorMigrationPanel_explanationText;

  public static String FormFactorMigrationPanel_acceptButtonText;

  /**
   * These four names have no owner prefix; the loader does not care, since it uses only the field
   * name as the key.
   */
  public static String FabricAlertContent;

  public static String FabricAlertTitle;

  public static String FabricToolWindowCreationFailedAlertTitle;

  public static String FabricToolWindowCreationFailedAlertContent;

  public static String IssuesPage_issueTableNoIssue;

  public static String IssuesPage_noApkUpload;

  public static String IssuesPage_chooseApkTitle;

  public static String IssuesPage_chooseApkSubtitle;

  public static String IssuesPage_newApp;

  public static String IssuesPage_noAppRelease;

  public static String IssuesPage_packageNotMatching;

  public static String IssuesPage_apkUnsigned;

  public static String IssuesPage_apkNotSelected;

  public static String IssuesPage_unexpectedErrorApk;

  public static String LicensesPage_title;

  static {
    // TEXT_RESOURCE is a constant, so reading it does not initialize UiConstants.
    ResourceBundle bundle = ResourceBundle.getBundle(UiConstants.TEXT_RESOURCE, Locale.getDefault(),
        TextResource.class.getClassLoader());
    // getFields returns only public fields, so a non-public field would be skipped and stay null.
    // A public field of a type other than String would make Field.set throw
    // IllegalArgumentException, which is not caught here.
    for (Field field : TextResource.class.getFields()) {
      try {
        // Any exception thrown here escapes the static initializer as ExceptionInInitializerError
        // on first use of the class, and every later use gets NoClassDefFoundError. A non-string
        // value under a key fails the same way, through a ClassCastException.
        field.set(null, bundle.getString(field.getName()));
      } catch (IllegalAccessException e) {
        // A static initializer cannot throw checked exceptions, so the reflective access error is
        // wrapped in an unchecked one.
        throw new IllegalStateException(e);
      }
    }
  }
}
