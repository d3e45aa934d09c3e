/*
 * Holds the shared look-and-feel values for the Swing UI: colors, button color models, borders,
 * font family names, resource path strings, a spinner animation definition, fonts, preloaded
 * images and window dimensions. Every field is static final and is initialized in textual order
 * when the class loads, so later fields are built from earlier ones, such as the button models,
 * the glow colors and the derived widths. Loading the class also calls UiUtils to build each font
 * and Resources.createImage to read three images, and the app size fields depend on those images.
 * Reading a compile-time constant (an int or String literal, or a concatenation of them) is
 * inlined by the compiler and does not trigger that loading; reading any other field does.
 */
package com.crashlytics.swing;

import com.crashlytics.tools.ide.app.Resources;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Has no methods or constructors of its own, only static state. A field initializer that read a
 * field declared further down would see null or zero, so new fields must come after the fields
 * they use.
 */
public class UiConstants {

  public static final int TIP_SIZE = 14;

  /**
   * The alpha of 150 out of 255 makes these link colors about 59% opaque. Active and hover are the
   * same value; normal differs only in green (171 instead of 196).
   */
  public static final Color LINK_LABEL_BLUE_ACTIVE = new Color(51, 196, 255, 150);
  public static final Color LINK_LABEL_BLUE_HOVER = new Color(51, 196, 255, 150);
  public static final Color LINK_LABEL_BLUE_NORMAL = new Color(51, 171, 255, 150);

  /* Buttons */
  public static final Color BUTTON_DISABLED_BORDER_COLOR = new Color(0x1E5073);
  public static final Color BUTTON_HOVER_BORDER_COLOR = new Color(0x5AA2D4);
  public static final Color BUTTON_NORMAL_COLOR = new Color(0x5FA9DD);

  /**
   * Declared as a blank final and assigned in the static block below. The block runs in its
   * textual place, so the three button colors it passes must be declared above it.
   */
  public static final ButtonColorModel BUTTON_BORDER_COLOR ;
  static {
    // BUTTON_HOVER_BORDER_COLOR is passed for both of the last two arguments, so those two states
    // get the same border color.
    BUTTON_BORDER_COLOR = new ButtonColorModel(
      BUTTON_NORMAL_COLOR,
      BUTTON_DISABLED_BORDER_COLOR,
      BUTTON_HOVER_BORDER_COLOR,
      BUTTON_HOVER_BORDER_COLOR
    );
  }

  /**
   * Declared between the two static blocks because only the text color model below uses it; it
   * must stay above that block.
   */
  public static final Color BUTTON_DISABLED = new Color(0x31668A);
  public static final Color BUTTON_HOVER_TEXT_COLOR = Color.WHITE;

  public static final ButtonColorModel BUTTON_TEXT_COLOR;
  static {
    // The last two arguments are again the same color (white), while the first reuses the shared
    // normal button blue.
    BUTTON_TEXT_COLOR = new ButtonColorModel(
      BUTTON_NORMAL_COLOR,
      BUTTON_DISABLED,
      BUTTON_HOVER_TEXT_COLOR,
      BUTTON_HOVER_TEXT_COLOR
    );
  }

  public static final Color BUTTON_HOVER_BACKGROUND = new Color(0x4784B2);
  /**
   * Float components run from 0 to 1, so an alpha of 0f makes this fully transparent.
   */
  public static final Color BUTTON_TRANSPARENT_BACKGROUND = new Color(0f, 0f, 0f, 0f);

  public static final ButtonColorModel BUTTON_BACKGORUND_COLOR;
  static {
    // Unlike the other two models, the first two arguments here are the transparent color, so
    // those states let whatever is behind the button show through.
    BUTTON_BACKGORUND_COLOR = new ButtonColorModel(
      BUTTON_TRANSPARENT_BACKGROUND,
      BUTTON_TRANSPARENT_BACKGROUND,
      BUTTON_NORMAL_COLOR,
      BUTTON_HOVER_BACKGROUND
    );
  }

  /**
   * BorderFactory's no-argument empty border has zero insets on every side, and one border object
   * can be set on many components.
   */
  public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder();

  public static final Color TEXT_FIELD_BORDER_COLOR = new Color(1f, 1f, 1f, 0.3f);
  /**
   * The outer rounded border draws the outline in white at 30% alpha. The inner empty border adds
   * 10 px insets on the left and right only, so field text is kept away from that outline while
   * the top and bottom get no extra space.
   */
  public static final Border HINTED_TEXT_FIELD_BORDER = BorderFactory.createCompoundBorder(
    new RoundedCornerBorder(TEXT_FIELD_BORDER_COLOR, 5, 1f),
    BorderFactory.createEmptyBorder(0, 10, 0, 10)
  );
  /**
   * The int constructor with hasAlpha true reads the value as 0xAARRGGBB, so 0 gives alpha 0:
   * fully transparent black.
   */
  public static final Color COLOR_TRANSPARENT = new Color(0, true);
  /**
   * Link-style text reuses the same normal button blue object rather than a separate color.
   */
  public static final Color COLOR_TEXT_NORMAL = BUTTON_NORMAL_COLOR;
  public static final Color COLOR_TEXT_HOVER = Color.WHITE;
  public static final Color COLOR_TEXT_ACTIVE = new Color(167, 167, 167);
  public static final Color COLOR_ACCENT_NORMAL = new Color(0xF39C12);

  public static final Color COLOR_CODE_PANE_INSERT_BACKGROUND = new Color(0x336385);
  public static final Color COLOR_CODE_PANE_DELETE_BACKGROUND = new Color(0x354048);
  public static final Color COLOR_CODE_PANE_COPIED_TEXT = new Color(0xB3B3B3);
  public static final Color COLOR_CODE_PANE_COPIED_BACKGROUND = new Color(0x354048);

  public static final Color COLOR_TEXT_PRIMARY = Color.WHITE;
  public static final Color COLOR_TEXT_SECONDARY = new Color(0x99A9B2);
  /**
   * The int is read as 0xRRGGBB with alpha forced to 255, so 0x1320 gives red 0, green 0x13 and
   * blue 0x20.
   */
  public static final Color COLOR_BACKGROUND = new Color(0x1320);
  public static final Color COLOR_CODE_PANE_BACKGROUND_LABS = new Color(0x032542);
  public static final Color COLOR_TEXT_DISABLED = new Color(1f, 1f, 1f, 0.4f);

  public static final Color COLOR_TABLE_HEADER_BACKGROUND = new Color(0x012B4C);

  public static final Color TWITTER_COLOR_DARK = new Color(34, 102, 153);

  public static final Color CODE_HEADER_COLOR = new Color(34, 102, 153);

  public static final Color COLOR_HINT_TEXT = new Color(0x93A3B9);

  public static final Color DISTRIBUTIONS_COLOR_TEXT_SECONDARY = new Color(124, 124, 124);

  public static final Color PROGRESS_BAR_TOP_COLOR = new Color(0x54C8F3);
  public static final Color PROGRESS_BAR_BOTTOM_COLOR = new Color(0x1DAEEA);

  /**
   * Keeps the top bar color's RGB and sets alpha to 10 of 255, about 4% opaque; the opaque variant
   * below uses 110, about 43%.
   */
  public static final Color PROGRESS_BAR_TRANSPARENT_GLOW_COLOR = new Color(
    PROGRESS_BAR_TOP_COLOR.getRed(),
    PROGRESS_BAR_TOP_COLOR.getGreen(),
    PROGRESS_BAR_TOP_COLOR.getBlue(),
    10
  );

  public static final Color PROGRESS_BAR_OPAQUE_GLOW_COLOR = new Color(
    PROGRESS_BAR_TOP_COLOR.getRed(),
    PROGRESS_BAR_TOP_COLOR.getGreen(),
    PROGRESS_BAR_TOP_COLOR.getBlue(),
    110
  );

  /**
   * Refers to the same Color object as COLOR_BACKGROUND, so the scroll track always matches the
   * app background.
   */
  public static final Color SCROLL_TRACK_COLOR = COLOR_BACKGROUND;

  public static final Color ERROR_BORDER_COLOR = new Color(0x327CFD);
  /**
   * With hasAlpha true, the top byte 0xEE (238) is the alpha, about 93% opaque, over RGB 0x2760C4.
   */
  public static final Color ERROR_BACKGROUND_COLOR = new Color(0xEE2760C4, true);
  public static final Color ERROR_TEXT_COLOR = new Color(0xB1D7FE);
  /**
   * All four components are 0, so this color is fully transparent.
   */
  public static final Color ERROR_TEXT_AREA_COLOR = new Color(0, 0, 0, 0);

  public static final Color BUTTON_NORMAL_TEXT_COLOR = Color.WHITE;

  // Toggle colors
  public static final Color TOGGLE_DEFAULT_SHADOW = new Color(0f, 0f, 0f, 0.8f);
  public static final Color TOGGLE_DEFAULT_LIGHT = new Color(1f, 1f, 1f, 0.2f);

  public static final Color TOGGLE_DEFAULT_DARK = new Color(0.1f, 0.1f, 0.1f, 0.8f);

  public static final Color SEPARATOR_COLOR = new Color(0x334E63);
  public static final Color DISTRIBUTION_PRIMARY_DRAG_GRADIENT = new Color(77, 150, 183);
  public static final Color DISTRIBUTION_SECONDARY_DRAG_GRADIENT = new Color(50, 117, 149);
  public static final Color DISTRIBUTION_PERSON_GROUP_BORDER_COLOR = new Color(0x838485);

  public static final Color APP_TABLE_SELECTION_COLOR = new Color(0x2B6591);
  public static final Color APP_TABLE_GRID_COLOR = new Color(0x344551);

  // Fonts
  public static final String FONT_LUCIDA_GRANDE = "Lucida Grande";
  public static final String FONT_ARIAL = "Arial";

  /**
   * Fonts that use FONT_NAME_DEFAULT get the same family as FONT_ARIAL, since this simply points
   * at that constant.
   */
  public static final String FONT_NAME_DEFAULT = FONT_ARIAL;
  public static final String FONT_ROBOTO = "Roboto";
  public static final String FONT_ROBOTO_THIN = "Roboto-Thin";

  /**
   * The final modifier fixes only the array reference, so any caller can still overwrite the
   * elements of this public array.
   */
  public static final String[] LUCIDA_ALTS = new String[]{
    // Free alternative
    "FreeSans",
    // Common font
    "Liberation Sans Narrow",
    "Ubuntu Condensed",
    FONT_ARIAL,
    "Lucida Sans",
    "Lucida Sans Unicode"
  };
  public static final String FONT_MENLO = "Menlo";

  /**
   * Like LUCIDA_ALTS, this is a public mutable array, and the entries keep the order they are
   * written in.
   */
  public static final String[] MENLO_ALTS = new String[]{
    // Free alternative
    "Droid Sans Mono",
    // Common fonts
    "Deja Vu Sans Mono",
    "Liberation Mono",
    "Ubunto Mono",
    "Consolas",
    "Lucida Console",
    "Monaco",
    "Courier New",
    "monospace"
  };

  public static final String ALIGN_LEFT = "left";
  public static final String ALIGN_CENTER = "center";
  public static final String ALIGN_RIGHT = "right";

  // Background resources
  public static final String BACKGROUNDS = "resources/Backgrounds/";

  /**
   * Because both parts are compile-time constants, each of these concatenations is also a constant
   * and is inlined where it is used.
   */
  public static final String BACKGROUND_DROPZONE = BACKGROUNDS + "background.dropzone.png";
  public static final String BACKGROUND_DROID_GUY = BACKGROUNDS + "background.droid-guy.png";
  public static final String BACKGROUND_APK_FILE = BACKGROUNDS + "background.apk.png";
  public static final String BACKGROUND_APK_ARROW = BACKGROUNDS + "background.apk.arrow.png";
  public static final String BACKGROUND_FULL = BACKGROUNDS + "background.full.png";
  public static final String BACKGROUND_FULL_PATTERN = BACKGROUNDS + "background.full.pattern.png";
  public static final String BACKGROUND_FULL_NO_SHADOW = BACKGROUNDS + "background.full.noshadow.png";
  public static final String BACKGROUND_TIP = BACKGROUNDS + "background.tip.png";
  public static final String BACKGROUND_FULL_LONG = BACKGROUNDS + "background.full.long.png";
  public static final String BACKGROUND_DISTRO_STATUS_SEPARATOR = BACKGROUNDS + "background.distribution.status.separator.png";
  public static final String BACKGROUND_TIP_MIGRATE = BACKGROUNDS + "background.tip.migrate.png";
  public static final String BACKGROUND_FULL_PATTERN_MIGRATE = BACKGROUNDS + "background.full.pattern.migrate.png";

  /**
   * These are the variants for light backgrounds. The hover background and hover border use the
   * same RGB values as the dark-theme fields, so Color.equals treats them as equal even though
   * they are separate objects.
   */
  public static final Color BUTTON_NORMAL_COLOR_ON_LIGHT = new Color(0x407ED7);
  public static final Color BUTTON_HOVER_BACKGROUND_ON_LIGHT = new Color(0x4784B2);
  public static final Color BUTTON_HOVER_TEXT_COLOR_ON_LIGHT = Color.WHITE;
  public static final Color BUTTON_HOVER_BORDER_COLOR_ON_LIGHT = new Color(0x5AA2D4);

  public static final Color BUTTON_DISABLED_ON_LIGHT = new Color(0xE2EDF9);
  public static final Color BUTTON_DISABLED_BORDER_COLOR_ON_LIGHT = new Color(0xE2EDF9);

  /**
   * These are fixed pixel sizes and compile-time constants, unlike the app dimensions at the
   * bottom, which are read from images at load time.
   */
  public static final int BUTTON_WIDTH = 52;
  public static final int BUTTON_HEIGHT = 29;

  public static final Color STATUS_PANEL_COLOR = new Color(0x1A4568);
  public static final Color STATUS_PANEL_TEXT_COLOR = Color.white;

  public static final Color BUTTON_ORANGE_BACKGROUND = new Color(0xEF5E4B);
  public static final Color BUTTON_ORANGE_BACKGROUND_PRESSED = new Color(0xF17C6D);
  public static final Color BUTTON_ORANGE_BACKGROUND_HOVER = new Color(0xF97F6F);

  // Control resources
  static final String CONTROLS = "resources/controls/";

  public static final String CONTROL_PLUS_ACTIVE = CONTROLS + "control.button.plus.active.png";
  public static final String CONTROL_PLUS_NORMAL = CONTROLS + "control.button.plus.normal.png";
  public static final String CONTROL_PLUS_HOVER = CONTROLS + "control.button.plus.hover.png";

  public static final String CONTROL_POWER_ACTIVE = CONTROLS + "control.button.power.active.png";
  /**
   * The "normal" constant points at a file with "inactive" in its name, so the constant names here
   * do not always match the file names.
   */
  public static final String CONTROL_POWER_NORMAL = CONTROLS + "control.button.power.inactive.png";
  public static final String CONTROL_POWER_HOVER = CONTROLS + "control.button.power.hover.png";
  public static final String CONTROL_PUSH_ACTIVE = CONTROLS + "control.button.push.active.png";

  public static final String CONTROL_REL_NOTES_CORNER = CONTROLS + "control.button.curl.inactive.png";
  public static final String CONTROL_FORCE_CRASH = CONTROLS + "control.link.force-crash.inactive.png";
  public static final String CONTROL_ARROW_EAST = CONTROLS + "control.arrow.east.png";
  public static final String CONTROL_ARROW_WEST = CONTROLS + "control.arrow.west.png";
  public static final String CONTROL_CLOSE = CONTROLS + "control.close.normal.png";
  public static final String CONTROL_CLOSE_HOVER = CONTROLS + "control.close.hover.png";
  public static final String CONTROL_FORWARD = CONTROLS + "control.forward.normal.png";
  public static final String CONTROL_FORWARD_HOVER = CONTROLS + "control.forward.hover.png";
  public static final String CONTROL_FORWARD_DISABLED = CONTROLS + "control.forward.disabled.png";
  public static final String CONTROL_ARROW_SOUTH = CONTROLS + "control.arrow.south.png";
  public static final String CONTROL_CRASHLYTICS_ENABLED = CONTROLS + "crashlytics.enabled.indicator.png";
  public static final String CONTROL_APP_ARROW_ACTIVE = CONTROLS + "control.app.arrow.active.png";
  public static final String CONTROL_APP_ARROW_HOVER = CONTROLS + "control.app.arrow.hover.png";
  public static final String CONTROL_APP_ARROW_INACTIVE = CONTROLS + "control.app.arrow.inactive.png";
  public static final String CONTROL_ADD_TESTER_ACTIVE = CONTROLS + "control.button.add.tester.active.png";
  public static final String CONTROL_ADD_TESTER_NORMAL = CONTROLS + "control.button.add.tester.normal.png";
  public static final String CONTROL_ADD_TESTER_HOVER = CONTROLS + "control.button.add.tester.hover.png";

  public static final String CONTROL_CIRCLE_CHECKBOX_NORMAL = CONTROLS + "control.circle.checkbox.normal.png";
  public static final String CONTROL_CIRCLE_CHECKBOX_SELECTED = CONTROLS + "control.circle.checkbox.selected.png";

  /**
   * Each navigation button has a pair of paths, one for the inactive state and one for the active
   * state.
   */
  public static final String CONTROL_BUTTON_NAV_DISTRIBUTION_NORMAL
    = CONTROLS + "control.button.nav.distribution.inactive.png";
  public static final String CONTROL_BUTTON_NAV_DISTRIBUTION_ACTIVE
    = CONTROLS + "control.button.nav.distribution.active.png";

  public static final String CONTROL_BUTTON_NAV_NON_FATAL_NORMAL
    = CONTROLS + "control.button.nav.issues.inactive.png";
  public static final String CONTROL_BUTTON_NAV_NON_FATAL_ACTIVE
    = CONTROLS + "control.button.nav.issues.active.png";

  public static final String CONTROL_BUTTON_NAV_FATAL_NORMAL
    = CONTROLS + "control.button.nav.fatal.inactive.png";
  public static final String CONTROL_BUTTON_NAV_FATAL_ACTIVE
    = CONTROLS + "control.button.nav.fatal.active.png";

  public static final String CONTROL_DISTRIBUTION_ROW_LOCKED
    = CONTROLS + "control.distribution.row.locked.png";

  public static final String CONTROL_BUTTON_NAV_KIT_KITS_ACTIVE
    = CONTROLS + "control.button.nav.kit.kits.active.png";
  public static final String CONTROL_BUTTON_NAV_KIT_KITS_NORMAL
    = CONTROLS + "control.button.nav.kit.kits.inactive.png";

  public static final String CONTROL_FOLDER = CONTROLS + "control.folder.png";

  // Image resources
  public static final String IMGS = "resources/images/";

  public static final String IMG_LOGO_TEXT = IMGS + "image.logo-text.png";
  public static final String IMG_RIBBON_LARGE = IMGS + "image.ribbon-large.png";
  public static final String IMG_RIBBON_SMALL = IMGS + "image.ribbon-small.png";
  public static final String IMG_SDK_BACKWARD = IMGS + "image.backward-compatible.png";
  public static final String IMG_ISSUE = IMGS + "image.issue-item.active.png";

  public static final String IMG_NO_ANDROID_PROJECTS = IMGS + "image.no-android-projects.png";
  public static final String IMG_NO_ANDROID_MODULES = IMGS + "image.no-android-modules.png";

  public static final String IMG_USER = IMGS + "image.user.inactive.png";
  public static final String IMG_GROUP = IMGS + "image.group.png";

  public static final String IMG_POWER_ON_WORDS = IMGS + "image.power.on.words.png";
  public static final String IMG_ROCKET = IMGS + "image.rocket.png";

  public static final String IMG_PAGE_PEEL = IMGS + "pagepeel.png";

  public static final String IMG_PHONE_IDIOM = IMGS + "ui.idiom.phone.png";
  public static final String IMG_TABLET_IDIOM = IMGS + "ui.idiom.tablet.png";

  public static final String IMG_COPY = IMGS + "image.copy.png";

  public static final String IMG_BUILDTOOL_MAVEN = IMGS + "buildtool.maven.png";
  public static final String IMG_BUILDTOOL_GRADLE = IMGS + "buildtool.gradle.png";

  public static final String IMG_MIGRATION_CRASHLYTICS = IMGS + "migration_crashicon-white.png";
  public static final String IMG_MIGRATION_ARROW = IMGS + "migration_arrow.png";
  public static final String IMG_MIGRATION_FABRIC = IMGS + "migration_fabric.png";
  public static final String IMG_MIGRATION_TEXT = IMGS + "migration_text.png";

  public static final String IMG_KIT_INSTALLED_BADGE = IMGS + "image.installed.kit.png";
  public static final String IMG_KIT_UPDATE_AVAILABLE_BADGE = IMGS + "image.update.kit.png";
  public static final String IMG_KIT_NOT_INSTALLED_BADGE = IMGS + "image.empty.kit.png";

  // Animation resources
  public static final String ANIMS = "resources/anims/";

  /**
   * The base path has no file extension. The 12 and 200 are passed to AnimationDefinition as
   * given.
   */
  public static final AnimationDefinition ANIM_SPINNER = new AnimationDefinition(
    ANIMS + "spinner",
    12,
    200
  );

  /**
   * Each font is built once when the class loads and then shared by every component that uses the
   * field.
   */
  public static final Font FONT_DEFAULT = UiUtils.createFont(FONT_ARIAL, 12, Font.PLAIN);
  public static final Font FONT_SECONDARY = UiUtils.createFont(FONT_ARIAL, 11, Font.PLAIN);
  public static final Font TESTER_HINT_FONT = UiUtils.createFont(FONT_LUCIDA_GRANDE, 16, Font.PLAIN);

  public static final Font FONT_APP_NAME = UiUtils.createFont(FONT_LUCIDA_GRANDE, 13, Font.PLAIN);
  public static final Font FORM_FONT = UiUtils.createFont(FONT_ARIAL, 16, Font.PLAIN);
  public static final Font FORM_HINT_FONT = UiUtils.createFont(FONT_ARIAL, 13, Font.PLAIN);

  /**
   * Uses the FONT_MENLO family name directly at size 10.
   */
  public static final Font CODE_FONT = UiUtils.createFont(FONT_MENLO, 10, Font.PLAIN);

  public static final Font GROUP_NAME_FONT = UiUtils.createFont(FONT_LUCIDA_GRANDE, 12, Font.PLAIN);

  public static final Font TESTER_HEADER_FONT = UiUtils.createFont(FONT_LUCIDA_GRANDE, 13, Font.PLAIN);
  public static final Font TESTER_COUNT_FONT = UiUtils.createFont(FONT_LUCIDA_GRANDE, 11, Font.BOLD);
  public static final Font TESTER_COUNT_DESC_FONT = UiUtils.createFont(FONT_LUCIDA_GRANDE, 11, Font.PLAIN);
  public static final Font TESTER_INFO_FONT = UiUtils.createFont(FONT_LUCIDA_GRANDE, 11, Font.PLAIN);

  public static final Font SUBTITLE_FONT = UiUtils.createFont(FONT_LUCIDA_GRANDE, 15, Font.PLAIN);
  public static final Font TITLE_FONT = UiUtils.createFont(FONT_ARIAL, 16, Font.PLAIN);

  public static final Font INTRO_FONT = UiUtils.createFont(FONT_LUCIDA_GRANDE, 13, Font.PLAIN);
  public static final Font LOGIN_ERROR_FONT = UiUtils.createFont(FONT_LUCIDA_GRANDE, 12, Font.BOLD);
  public static final Font INSTRUCTION_FONT = UiUtils.createFont(FONT_LUCIDA_GRANDE, 12, Font.PLAIN);
  public static final Font ERROR_FONT = UiUtils.createFont(FONT_LUCIDA_GRANDE, 12, Font.BOLD);
  /**
   * createSystemFont is given only a size and a style, with no family name, unlike createFont
   * above.
   */
  public static final Font ERROR_TEXT_AREA_FONT = UiUtils.createSystemFont(11, Font.PLAIN);

  public static final Font TEXT_FONT = UiUtils.createSystemFont(11, Font.PLAIN);
  public static final Font TOGGLE_FONT = UiUtils.createSystemFont(10, Font.PLAIN);
  public static final Font LOGIN_FONT = UiUtils.createSystemFont(11, Font.PLAIN);
  public static final Font TEXT_FONT_SMALL = UiUtils.createSystemFont(10, Font.PLAIN);

  public static final Font DEVICE_NAME_FONT = UiUtils.createSystemFont(12, Font.BOLD);
  public static final Font DEVICE_DETAILS_FONT = UiUtils.createSystemFont(11, Font.PLAIN);

  public static final Font FONT_ISSUE_TITLE = UiUtils.createSystemFont(11, Font.PLAIN);

  public static final Font DISTRIBUTION_PRIMARY_FONT = UiUtils.createSystemFont(12, Font.PLAIN);
  public static final Font DISTRIBUTION_SECONDARY_FONT = UiUtils.createSystemFont(11, Font.PLAIN);
  public static final Font DISTRIBUTION_UPLOAD_FONT = UiUtils.createSystemFont(12, Font.PLAIN);
  public static final Font DISTRIBUTION_INSTRUCTION_FONT = UiUtils.createSystemFont(13, Font.PLAIN);
  public static final Font DISTRIBUTION_LABEL_FONT = UiUtils.createSystemFont(11, Font.PLAIN);
  public static final Font DISTRIBUTION_COUNT_NUMBER_FONT = UiUtils.createSystemFont(16, Font.BOLD);
  public static final Font DISTRIBUTION_LABEL_NUMBER_FONT = UiUtils.createSystemFont(10, Font.BOLD);
  public static final Font DISTRIBUTION_BUILDS_BUTTON_FONT = UiUtils.createSystemFont(10, Font.PLAIN);
  public static final Font DISTRIBUTION_VERSION_FONT = UiUtils.createSystemFont(12, Font.BOLD);
  public static final Font DISTRIBUTION_TIMESTAMP_FONT = UiUtils.createSystemFont(12, Font.PLAIN);
  public static final Font DISTRIBUTION_DEVICES_HEADER_FONT = UiUtils.createSystemFont(10, Font.BOLD);
  public static final Font DISTRIBUTION_PERMISSION_BUTTON_FONT = UiUtils.createSystemFont(11, Font.PLAIN);
  public static final Font DISTRIBUTION_PERSON_GROUP_FONT = UiUtils.createSystemFont(10, Font.PLAIN);

  public static final Font PROJECT_NAME_FONT = UiUtils.createFont(FONT_ARIAL, 12, Font.PLAIN);
  /**
   * This is the same Font object as PROJECT_NAME_FONT, so the path and name fonts cannot differ
   * without giving this field its own initializer.
   */
  public static final Font PROJECT_PATH_FONT = PROJECT_NAME_FONT;

  public static final Font KIT_NAME_FONT = UiUtils.createFont(FONT_ARIAL, 14, Font.PLAIN);
  public static final Font KIT_STATUS_BUTTON_FONT = UiUtils.createSystemFont(9, Font.BOLD);

  /**
   * Both this and APP_COUNT_FONT refer to the same object as FONT_DEFAULT (Arial 12 plain).
   */
  public static final Font ORG_NAME_FONT = FONT_DEFAULT;

  public static final Font APP_COUNT_FONT = FONT_DEFAULT;

  public static final Font FONT_ISSUE_SUBTITLE = UiUtils.createSystemFont(10, Font.PLAIN);
  public static final Font PROGRESS_LABEL_FONT = UiUtils.createSystemFont(11, Font.BOLD);

  public static final Font CHECKBOX_TEXT_FONT = UiUtils.createFont(FONT_LUCIDA_GRANDE, 14, Font.PLAIN);

  public static final Font DOC_BODY_FONT = UiUtils.createFont(FONT_LUCIDA_GRANDE, 12, Font.PLAIN);

  public static final Font TWITTER_TITLE_FONT = UiUtils.createFont(FONT_ROBOTO, 14, Font.BOLD);
  public static final Font TWITTER_DESCRIPTION_FONT = UiUtils.createFont(FONT_ROBOTO, 12, Font.PLAIN);

  // Images
  public static final BufferedImage APP_BACKGROUND = Resources.createImage(BACKGROUND_FULL);
  public static final BufferedImage APP_BACKGROUND_PATTERN = Resources.createImage(BACKGROUND_FULL_PATTERN);
  public static final BufferedImage APP_TIP = Resources.createImage(BACKGROUND_TIP);

  /**
   * The window width comes from the background image, so swapping that image resizes every width
   * field derived from it.
   */
  public static final int APP_WIDTH = APP_BACKGROUND.getWidth();
  /**
   * This is a compile-time constant, but APP_HEIGHT is not, because it adds the tip image height
   * at runtime; for example, a 40 px tip would give 518 + 40 = 558.
   */
  public static final int APP_HEIGHT_WITHOUT_TIP = 518;
  public static final int APP_HEIGHT = APP_HEIGHT_WITHOUT_TIP + APP_TIP.getHeight();
  public static final int APP_PADDING = 18;

  public static final int APP_BORDER_WIDTH = 1;

  /**
   * Padding is removed from both sides. For example, if the background were 400 px wide, this
   * would be 400 - 36 = 364, the wide variant below would be 382, and the borderless width would
   * be 398.
   */
  public static final int APP_CONTENTS_WIDTH = APP_WIDTH - APP_PADDING * 2;
  /**
   * Padding is taken off one side only, for rows that run closer to the edges.
   */
  public static final int APP_CONTENTS_WIDTH_WIDE = APP_WIDTH - APP_PADDING;
  /**
   * The border is removed from both the left and the right, so a width of 1 takes away 2 px in
   * total.
   */
  public static final int APP_WIDTH_WITHOUT_BORDER = APP_WIDTH - APP_BORDER_WIDTH * 2;

  public static final int DEFAULT_STATUS_PANEL_HEIGHT = 20;

  public static final int PROGRESS_BAR_HEIGHT = 5;

  public static final int APP_ICON_SIZE = 42;

  /**
   * This is a base name with no file extension, in the same relative "resources/" form as the
   * other paths.
   */
  public static final String TEXT_RESOURCE = "resources/strings/TextResource";

}
