/*
 * Renders one distribution tester as a horizontal row: an expand/collapse arrow, a Gravatar image,
 * a name-over-email stack, a flexible spacer, and a status-over-timestamp stack on the right. The
 * constructor builds every part from one Person. After that, setExpanded swaps the arrow and
 * setPerson rewrites only the status text, through the _statusLabel field that
 * buildStatusTimePanel assigns during construction. Deleted people are drawn in the disabled text
 * color, and raw status keys are translated through a fixed lookup with a logged fallback.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Person;
import com.crashlytics.swing.GravatarImageLabel;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.MigBoxLayout;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.text.DateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Displays summary information about a {@link Person} as it pertains to a distribution; such as
 * status and the last time that status was updated.
 */
public class DistributionPersonPanel extends JPanel {

  /** Graphic used for an expanded state. */
  public static final ImageIcon EXPANDED_ARROW =
    Resources.createIcon("resources/controls/control.arrow.south.png");

  /** Graphic used for a collapsed state. */
  public static final ImageIcon COLLAPSED_ARROW =
    Resources.createIcon("resources/controls/control.arrow.east.png");

  /**
   * Both arrow labels are built once per panel and swapped in and out of child slot 0 by
   * setExpanded; the row starts with the collapsed one.
   */
  private final JLabel _expandedArrowLabel = new JLabel(EXPANDED_ARROW);
  private final JLabel _collapsedArrowLabel = new JLabel(COLLAPSED_ARROW);
  /**
   * These short-style formats use the default locale and are shared by all instances; together
   * they build the timestamp under the status.
   */
  private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);
  private static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);
  private static final int GRAVATAR_SIZE = 24;
  private static final int BORDER_PADDING_X = 10;
  private static final int BORDER_PADDING_Y = 5;

  /**
   * Presented whenever an unknown status has been encountered, i.e. one missing from
   * {@link DistributionPersonPanel#STATUS_DISPLAY_LOOKUP}.
   */
  private static final String UNKNOWN_STATUS = "Unknown";

  /**
   * Provides a mapping between status keys (present in the raw data) to a nice display string
   * allowing the raw status to remain internal.
   */
  private static final Map<String,String> STATUS_DISPLAY_LOOKUP = Collections.unmodifiableMap(
    new HashMap<String,String>() {
      {
        // Keys are the raw strings picked by getDisplayStatusFor. The opened-invite and
        // opened-release states both map to "Email Opened", so the display text alone does not
        // tell them apart.
        put("disabled", "Access Revoked");
        put("inactive", "Deleted");
        put("new", "New");
        put("invited", "Invited");
        put("opened_invite", "Email Opened");
        put("accepted", "Accepted");
        put("notified", "Notified");
        put("opened_release", "Email Opened");
        put("installed", "Installed");
        put("launched", "Launched");
      }
    }
  );

  /** Modified whenever the panel is updated with a new person. */
  private JLabel _statusLabel;

  private boolean _expanded = false;

  public DistributionPersonPanel(Person person) {
    setOpaque(false);
    setLayout(MigBoxLayout.createXAxisLayout());
    // The bottom padding is 7 pixels, two more than the top; left and right both get 10.
    setBorder(BorderFactory.createEmptyBorder(BORDER_PADDING_Y, BORDER_PADDING_X,
                                              BORDER_PADDING_Y + 2, BORDER_PADDING_X));

    add(_collapsedArrowLabel, MigBoxLayout.FIX_X);
    add(buildGravatarLabel(person.email, person.isDeleted()), MigBoxLayout.FIX_X);
    add(buildNameEmailPanel(person), MigBoxLayout.FIX_X);
    // The VARY spacer takes up extra width, which pushes the status stack against the right edge
    // while the other parts keep fixed widths.
    add(LayoutUtil.createTransparentPanel(), MigBoxLayout.VARY);
    add(buildStatusTimePanel(person), MigBoxLayout.FIX_X);
  }

  public void setExpanded(boolean shouldExpand) {
    // Only a real state change touches the hierarchy. remove(0) discards whatever is first, so the
    // arrow must stay the first child, as the constructor adds it. revalidate and repaint make
    // Swing lay out and redraw the changed children.
    if (_expanded != shouldExpand) {
      _expanded = shouldExpand;
      // the arrow is the first thing
      remove(0);
      add(shouldExpand ? _expandedArrowLabel : _collapsedArrowLabel, MigBoxLayout.FIX_X, 0);
      revalidate();
      repaint();
    }
  }

  public boolean isExpanded() {
    return _expanded;
  }

  /**
   * Only the status text is refreshed; the name, email, Gravatar, timestamp and deleted coloring
   * keep the values from the Person given to the constructor.
   */
  public void setPerson(Person person) {
    _statusLabel.setText(getDisplayStatusFor(person));
  }

  private GravatarImageLabel buildGravatarLabel(String email, boolean deleted) {
    GravatarImageLabel gravatarLabel = null;
    // The label is 36 pixels square: the 24-pixel image plus a 6-pixel empty border on each side.
    Dimension size = new Dimension(GRAVATAR_SIZE + 12, GRAVATAR_SIZE + 12);
    gravatarLabel = new GravatarImageLabel(email, GRAVATAR_SIZE, deleted);
    gravatarLabel.setPreferredSize(size);
    gravatarLabel.setMaximumSize(size);
    gravatarLabel.setMinimumSize(size);
    gravatarLabel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

    return gravatarLabel;
  }

  private JPanel buildNameEmailPanel(Person person) {
    JPanel namePanel = new JPanel();
    namePanel.setOpaque(false);
    namePanel.setLayout(MigBoxLayout.createYAxisLayout());

    Color primaryTextColor = person.isDeleted() ? UiConstants.COLOR_TEXT_DISABLED : UiConstants.COLOR_TEXT_PRIMARY;
    Color secondaryTextColor = person.isDeleted() ? UiConstants.COLOR_TEXT_DISABLED : UiConstants.COLOR_TEXT_SECONDARY;

    // adding the name and email labels
    namePanel.add(
      createStyledLabel(person.name, SwingConstants.LEFT, UiConstants.DISTRIBUTION_PRIMARY_FONT,
                        primaryTextColor), MigBoxLayout.FIX_Y);
    namePanel.add(
      createStyledLabel(person.email, SwingConstants.LEFT, UiConstants.DISTRIBUTION_SECONDARY_FONT,
                        secondaryTextColor), MigBoxLayout.FIX_Y);
    return namePanel;
  }

  private JPanel buildStatusTimePanel(Person person) {
    // The same instant is formatted twice and joined with a space, giving the short date followed
    // by the short time.
    String dateString = DATE_FORMAT.format(person.overallStatusModifiedAt);
    String timeString = TIME_FORMAT.format(person.overallStatusModifiedAt);
    String dateTimeString = dateString + " " + timeString;

    Color primaryTextColor = person.isDeleted() ? UiConstants.COLOR_TEXT_DISABLED : UiConstants.COLOR_TEXT_PRIMARY;
    Color secondaryTextColor = person.isDeleted() ? UiConstants.COLOR_TEXT_DISABLED : UiConstants.COLOR_TEXT_SECONDARY;

    // add the appropriate labels
    _statusLabel = createStyledLabel(getDisplayStatusFor(person), SwingConstants.RIGHT,
                                     UiConstants.DISTRIBUTION_PRIMARY_FONT, primaryTextColor);

    JPanel statusTimePanel = new JPanel();
    statusTimePanel.setOpaque(false);
    statusTimePanel.setLayout(MigBoxLayout.createYAxisLayout());
    statusTimePanel.add(_statusLabel, MigBoxLayout.FIX_Y);
    statusTimePanel.add(
      createStyledLabel(dateTimeString, SwingConstants.RIGHT,
                        UiConstants.DISTRIBUTION_SECONDARY_FONT, secondaryTextColor),
      MigBoxLayout.FIX_Y);
    return statusTimePanel;
  }

  private JLabel createStyledLabel(String text, int alignment, Font font, Color foreground) {
    JLabel label = new JLabel(text, alignment);
    label.setFont(font);
    label.setForeground(foreground);
    return label;
  }

  private String getDisplayStatusFor(Person person) {
    String key;
    // Access takes precedence: an enabled person shows overallStatus, a deleted one shows
    // deletionStatus, and anyone else shows the access value itself. For example, a deleted person
    // whose deletionStatus is "inactive" displays "Deleted".
    if (person.isAccessEnabled()) {
      key = person.overallStatus;
    } else if (person.isDeleted()) {
      key = person.deletionStatus;
    } else {
      key = person.getAccess();
    }
    String displayStatus = STATUS_DISPLAY_LOOKUP.get(key);
    // Any key missing from the lookup, including null, logs a warning and shows "Unknown" rather
    // than the raw key.
    if (displayStatus == null) {
      DeveloperTools.logW("Unknown tester display status: " + key, null);
      displayStatus = UNKNOWN_STATUS;
    }
    return displayStatus;
  }

  private JPanel createSpacerPanel() {
    JPanel panel = new JPanel(null);
    panel.setOpaque(false);
    return panel;
  }
}
