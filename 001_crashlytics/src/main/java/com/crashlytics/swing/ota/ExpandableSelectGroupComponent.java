package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.PersonGroup;
import com.crashlytics.swing.CircleCheckboxUi;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.borders.RowBorder;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Group row used to choose testers: the group icon and name, and a circular checkbox on the right.
 * Checking the box writes the state back into the PersonGroup and tells the listener. The row
 * never expands. The last group row has a heavier line under it, which sets the groups apart from
 * the people listed below them.
 */
@SuppressWarnings("serial")
public class ExpandableSelectGroupComponent extends ExpandablePeopleComponent {
  private static final ImageIcon GROUP_ICON = Resources.createIcon(UiConstants.IMG_GROUP);
  private static final int MAX_WIDTH = 290;
  private static final int PADDING = 5;

  /**
   * @param enabledFromRelease whether access comes from the release; a group that already has
   *          access then shows how many of its testers are new to the release.
   */
  public ExpandableSelectGroupComponent(final PersonGroup group, boolean lastGroup,
      boolean enabledFromRelease, final PersonGroupSelectionListener selectionListener) {
    setLayout(new BorderLayout());
    setBorder(BorderFactory.createCompoundBorder(lastGroup
        ? BorderFactory.createMatteBorder(0, 0, 2, 0, UiConstants.DISTRIBUTION_PERSON_GROUP_BORDER_COLOR)
        : new RowBorder(), BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING, PADDING)));

    String text = (enabledFromRelease && group.isAccessEnabled())
        ? group.name + " (" + group.getNewTesterCount() + " new)" : group.name;
    JLabel nameLabel = new JLabel(text, GROUP_ICON, JLabel.LEFT);
    nameLabel.setIconTextGap(10);
    nameLabel.setFont(UiConstants.GROUP_NAME_FONT);
    nameLabel.setForeground(UiConstants.COLOR_TEXT_PRIMARY);
    add(nameLabel, BorderLayout.CENTER);

    JCheckBox checkbox = new JCheckBox();
    checkbox.setUI(new CircleCheckboxUi());
    checkbox.setPreferredSize(new Dimension(20, 20));
    // Set before the listener is attached, so building the row does not report a change.
    checkbox.setSelected(group.isSelected());
    checkbox.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        group.setSelected(e.getStateChange() == ItemEvent.SELECTED);
        selectionListener.groupSelectionChanged(group);
      }
    });
    add(checkbox, BorderLayout.EAST);
  }

  @Override
  public Dimension getPreferredSize() {
    return new Dimension(MAX_WIDTH, super.getPreferredSize().height);
  }

  @Override
  protected JComponent getExpansionComponent() {
    return null;
  }

  @Override
  protected int getExpansionPreferredHeight() {
    return 0;
  }
}
