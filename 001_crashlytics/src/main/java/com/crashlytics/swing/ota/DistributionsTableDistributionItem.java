/*
 * A table row for one release summary. It places six fixed-position labels across a 47-pixel row:
 * a caption, the build version, the day and the time of last activity, the people count and a
 * person/people word. It paints nothing itself, and the panel reads getReleaseSummary when the row
 * is selected.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.swing.UiUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.text.SimpleDateFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class DistributionsTableDistributionItem extends DistributionsTableItem {
    private static final Font FONT_ISSUE_TITLE = UiUtils.createSystemFont(11, Font.PLAIN);

    /**
     * Formats as an abbreviated month name followed by the unpadded day of the month, in the
     * default locale.
     */
    private static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("MMM d");
    /**
     * h is the hour from 1 to 12, so 12:05 in the afternoon formats as "12:05 PM".
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a");
    private static final Color TEXT_SECONDARY = new Color(0x7c7c7c);
    /**
     * A leading space, then a right-pointing triangle, appended after the person/people word.
     */
    private static final String RIGHT_TRIANGLE = " \u25B6";
    private static final String PERSON = "PERSON";
    private static final String PEOPLE = "PEOPLE";

    private static final int ROW_HEIGHT = 47;

    private final ReleaseSummary _releaseSummary;

    public DistributionsTableDistributionItem(ReleaseSummary releaseSummary) {
        _releaseSummary = releaseSummary;
    }

    public ReleaseSummary getReleaseSummary() {
        return _releaseSummary;
    }

    @Override
    public void configureRow(JPanel rowPanel) {
        // Every label sits at y=16 in its own column, and each column starts just past the one
        // before it. For example, the caption spans 10 to 48 and the build number starts at 54.
        // Widths are fixed; heights follow the font's preferred height.
        final JLabel buildText = createLabel("BUILD", SwingConstants.CENTER);
        buildText.setLocation(10, 16);
        buildText.setSize(new Dimension(38, buildText.getPreferredSize().height));
        buildText.setForeground(TEXT_SECONDARY);
        rowPanel.add(buildText);

        final JLabel buildNumber = createLabel(_releaseSummary.buildVersion, SwingConstants.LEFT);
        buildNumber.setLocation(54, 16);
        buildNumber.setSize(new Dimension(58, buildNumber.getPreferredSize().height));
        buildNumber.setForeground(UiUtils.COLOR_TEXT_PRIMARY);
        rowPanel.add(buildNumber);

        // lastActivityAt is formatted twice, once for the day column and once for the time column.
        final JLabel dayText = createLabel(DAY_FORMAT.format(_releaseSummary.lastActivityAt), SwingConstants.RIGHT);
        dayText.setLocation(116, 16);
        dayText.setSize(new Dimension(46, dayText.getPreferredSize().height));
        dayText.setForeground(UiUtils.COLOR_TEXT_PRIMARY);
        rowPanel.add(dayText);

        final JLabel timeText = createLabel(TIME_FORMAT.format(_releaseSummary.lastActivityAt));
        timeText.setLocation(166, 16);
        timeText.setSize(new Dimension(60, timeText.getPreferredSize().height));
        timeText.setForeground(TEXT_SECONDARY);
        rowPanel.add(timeText);

        // The count is right-aligned in a 25-pixel column ending at 251, and the word starts at
        // 256, so the two read together as one phrase.
        final JLabel distCountText = createLabel(Long.toString(_releaseSummary.getPeopleCount()), SwingConstants.RIGHT);
        distCountText.setLocation(226, 16);
        distCountText.setSize(new Dimension(25, distCountText.getPreferredSize().height));
        distCountText.setForeground(UiUtils.COLOR_TEXT_PRIMARY);
        rowPanel.add(distCountText);

        final JLabel peopleText = createLabel((pluralizePerson(_releaseSummary.getPeopleCount()) + RIGHT_TRIANGLE));
        peopleText.setLocation(256, 16);
        peopleText.setSize(new Dimension(60, peopleText.getPreferredSize().height));
        peopleText.setForeground(TEXT_SECONDARY);
        rowPanel.add(peopleText);
    }

    /**
     * Nothing to paint, because configureRow builds the row entirely from labels.
     */
    @Override
    public void paintRow(Graphics g) {
        /* no-op */
    }

    @Override
    public int getRowHeight() {
        return ROW_HEIGHT;
    }

    private JLabel createLabel(String text) {
        return createLabel(text, SwingConstants.LEFT);
    }

    private JLabel createLabel(String text, int alignment) {
        final JLabel label = new JLabel(text, alignment);
        label.setFont(FONT_ISSUE_TITLE);
        return label;
    }

    private String pluralizePerson(long count) {
        // Only a count of exactly 1 gives PERSON; zero and every other count give PEOPLE.
        return (count == 1) ? PERSON : PEOPLE;
    }
}
