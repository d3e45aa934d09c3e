/*
 * Shows one person as a row: an arrow icon for the expanded or collapsed state, an avatar looked
 * up by the person's email, and the name above the email, with a round checkbox on the right.
 * Toggling the checkbox writes the new state into the Person object and then tells every
 * registered PersonSelectionListener, passing that same Person. setExpanded only swaps the arrow
 * icon; the panel itself shows or hides no extra content.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Person;
import com.crashlytics.swing.CircleCheckboxUi;
import com.crashlytics.swing.GravatarImageLabel;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.tools.ide.app.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PersonPanel extends JPanel {
  public static final BufferedImage EXPANDED_ARROW = Resources.createImage("resources/controls/control.arrow.south.png");
  public static final BufferedImage COLLAPSED_ARROW = Resources.createImage("resources/controls/control.arrow.east.png");
  private static final Font TESTER_INFO_FONT = UiUtils.createFont("Lucida Grande", 11, Font.PLAIN);
  private static final int GRAVATAR_SIZE = 26;
  private static final int BORDER_PADDING = 5;

  /**
   * Runs on every checkbox state change, including the one made in the constructor; the person is
   * updated before listeners are told, so they read the new value.
   */
  private final ItemListener _selectionListener = new ItemListener() {
    public void itemStateChanged(final ItemEvent e) {
      _person.setSelected(ItemEvent.SELECTED == e.getStateChange());
      firePersonSelectionChanged();
    }
  };

  /**
   * Copy-on-write lets a listener add or remove listeners while firePersonSelectionChanged is
   * iterating, without a ConcurrentModificationException.
   */
  private final List<PersonSelectionListener> _listeners = new CopyOnWriteArrayList<PersonSelectionListener>();
  private final JLabel _expandedArrowLabel = new JLabel(new ImageIcon(EXPANDED_ARROW));
  private final JLabel _collapsedArrowLabel = new JLabel(new ImageIcon(COLLAPSED_ARROW));
  private final JCheckBox _selectedCheckbox;

  private boolean _expanded;

  private JPanel _infoPanel;

  private Person _person;

  public PersonPanel(Person person) {
    _expanded = false;
    _person = person;

    setOpaque(false);
    setLayout(new BorderLayout(0, 0));
    setBorder(BorderFactory.createEmptyBorder(BORDER_PADDING, BORDER_PADDING, BORDER_PADDING, BORDER_PADDING));

    // The arrow label must stay the first child of this panel, since setExpanded replaces whatever
    // sits at index 0.
    _infoPanel = new JPanel();
    _infoPanel.setLayout(new BoxLayout(_infoPanel, BoxLayout.X_AXIS));
    _infoPanel.setOpaque(false);

      // Fixing preferred, minimum and maximum size keeps the BoxLayout from stretching or
      // shrinking the avatar away from 26 by 26.
      Dimension gravatarSize = new Dimension(GRAVATAR_SIZE, GRAVATAR_SIZE);
      GravatarImageLabel gravatar = new GravatarImageLabel(person.email, GRAVATAR_SIZE);
      gravatar.setPreferredSize(gravatarSize);
      gravatar.setMaximumSize(gravatarSize);
      gravatar.setMinimumSize(gravatarSize);

      _infoPanel.add(_collapsedArrowLabel);
      _infoPanel.add(Box.createRigidArea(new Dimension(10, 1)));
      _infoPanel.add(gravatar);
      _infoPanel.add(Box.createRigidArea(new Dimension(10, 1)));

      JPanel nameEmailPanel = new JPanel();
      nameEmailPanel.setOpaque(false);
      nameEmailPanel.setLayout(new BoxLayout(nameEmailPanel, BoxLayout.Y_AXIS));
      nameEmailPanel.add(initLabel(person.name));
      nameEmailPanel.add(initLabel(person.email, UiUtils.COLOR_TEXT_SECONDARY));

      _infoPanel.add(nameEmailPanel);

      add(_infoPanel, BorderLayout.CENTER);

    _selectedCheckbox = new JCheckBox();
    _selectedCheckbox.setUI(new CircleCheckboxUi());
    _selectedCheckbox.setPreferredSize(new Dimension(20, 20));
    // The listener is attached before the initial state is set, so a person who is already
    // selected triggers it once here; with no listeners registered yet, that only writes the same
    // value back to the person.
    _selectedCheckbox.addItemListener(_selectionListener);
    _selectedCheckbox.setSelected(_person.isSelected());

    add(_selectedCheckbox, BorderLayout.EAST);
  }

  public void addPersonSelectionListener(final PersonSelectionListener listener) {
    // Null listeners are ignored rather than stored.
    if (null != listener) {
      _listeners.add(listener);
    }
  }

  public void removePersonSelectionListener(final PersonSelectionListener listener) {
    if (null != listener) {
      _listeners.remove(listener);
    }
  }

  public void setExpanded(final boolean expanded) {
    // Nothing happens when the state is unchanged, so repeated calls cause no relayout.
    if (_expanded != expanded) {
      _expanded = expanded;

      _infoPanel.remove(0);
      _infoPanel.add(expanded ? _expandedArrowLabel : _collapsedArrowLabel, 0);

      // revalidate recomputes the layout after the child swap, and repaint draws the new icon.
      revalidate();
      repaint();
    }
  }

  public boolean isExpanded() {
    return _expanded;
  }

  /**
   * Name labels use the primary text color; the email label passes the secondary color to the
   * two-argument form.
   */
  private JLabel initLabel(final String text) {
    return initLabel(text, UiUtils.COLOR_TEXT_PRIMARY);
  }

  private JLabel initLabel(final String text, final Color color) {
    final JLabel label = new JLabel(text, JLabel.LEFT);
    label.setFont(TESTER_INFO_FONT);
    label.setForeground(color);

    return label;
  }

  private void firePersonSelectionChanged() {
    for (PersonSelectionListener listener : _listeners) {
      listener.personSelectionChanged(_person);
    }
  }
}
