/*
 * Stacks one DevicePanel per device in a fixed-width column under a "DEVICES" header, with an
 * optional right-aligned access button for a person. A click disables the button and notifies
 * every registered DevicesPanelListener with the current person. The caller then calls
 * permissionToggleFinished to re-enable it, and setPerson to relabel it. The size is fixed once in
 * the constructor.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Device;
import com.crashlytics.api.ota.Person;
import com.crashlytics.swing.FlatButtonUi;
import com.crashlytics.swing.UiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DevicesPanel extends JPanel {
  private static final Font DEVICES_HEADER_FONT = UiUtils.createSystemFont(10, Font.BOLD);
  private static final int HEADER_BOTTOM_SPACING = 5;
  private static final int VERT_SPACING = 10;
  private static final int HORIZ_SPACING = 10;
  private static final Font PERMISSION_BUTTON_FONT = UiUtils.createSystemFont(11, Font.PLAIN);

  /**
   * Copy-on-write, so listeners can be added or removed while firePermissionToggled iterates.
   */
  private final List<DevicesPanelListener> _listeners = new CopyOnWriteArrayList<DevicesPanelListener>();

  private Person _person;
  private JButton _permissionButton;

  public DevicesPanel(List<Device> devices) {
    this(devices, false, null);
  }

  public DevicesPanel(List<Device> devices, boolean displayPermissionButton, Person person) {
    _person = person;

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    setOpaque(false);
    setBorder(BorderFactory.createEmptyBorder(VERT_SPACING, HORIZ_SPACING, VERT_SPACING, HORIZ_SPACING));

    // An empty list adds no header and no rows, which leaves only the padding and possibly the
    // button.
    if (!devices.isEmpty()) {
      add(createDevicesHeader());
    }

    final int deviceCount = devices.size();
    for (int i = 0; i < deviceCount; i++) {
      final Device device = devices.get(i);

      // Spacers go only between rows: three devices give three panels and two 10-pixel gaps.
      if (i > 0) {
        add(Box.createRigidArea(new Dimension(1, VERT_SPACING)));
      }

      add(new DevicePanel(device));
    }

    // The button needs a person, because its label is read from that person's access flag.
    if (displayPermissionButton && _person != null) {
      add(createPermissionButton());
    }

    // The width is fixed at 320 and the height is computed once here, so later changes to children
    // do not resize the panel; setPerson only relabels the button.
    Dimension size = new Dimension(320, getPreferredHeight());
    setSize(size);
    setPreferredSize(size);
    setMinimumSize(size);
    setMaximumSize(size);
  }

  public int getPreferredHeight() {
    int height = 0;
    final int compCount= getComponentCount();
    for (int i = 0; i < compCount; i++) {
      Component c = getComponent(i);
      height += c.getPreferredSize().height;
    }

    // Sums the children's preferred heights and adds the top and bottom border: children of 20 and
    // 60 pixels give 20 + 60 + 20 = 100.
    return height + (2 * VERT_SPACING);
  }

  public void addDevicesPanelListener(DevicesPanelListener listener) {
    if (listener != null) {
      _listeners.add(listener);
    }
  }

  public void removeDevicesPanelListener(DevicesPanelListener listener) {
    if (listener != null) {
      _listeners.remove(listener);
    }
  }

  public void setPerson(Person person) {
    _person = person;
    updateUi(_person);
  }

  /**
   * Re-enables the button that a click disabled; does nothing when no button was created.
   */
  public void permissionToggleFinished() {
    if (_permissionButton != null) {
      _permissionButton.setEnabled(true);
    }
  }

  private void firePermissionToggled() {
    for (DevicesPanelListener listener : _listeners) {
      listener.permissionToggled(_person);
    }
  }

  private Component createPermissionButton() {
    _permissionButton = new JButton();
    _permissionButton.setUI(new FlatButtonUi());
    _permissionButton.setFont(PERMISSION_BUTTON_FONT);
    _permissionButton.setAction(new AbstractAction(createPermissionButtonText(_person)) {
      @Override public void actionPerformed(ActionEvent e) {
        // Disabling first blocks repeated clicks until permissionToggleFinished is called.
        _permissionButton.setEnabled(false);
        firePermissionToggled();
      }
    });

    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(VERT_SPACING, 0, 0, 0));
    panel.setOpaque(false);
    panel.add(Box.createHorizontalGlue(), BorderLayout.CENTER);
    panel.add(_permissionButton, BorderLayout.EAST);
    return panel;
  }

  private Component createDevicesHeader() {
    JLabel devicesHeader = new JLabel("DEVICES", JLabel.RIGHT);
    devicesHeader.setForeground(UiUtils.COLOR_TEXT_SECONDARY);
    devicesHeader.setFont(DEVICES_HEADER_FONT);
    // The header is as wide as the tablet idiom icon, so the label lines up over the device icon
    // column.
    Dimension headerSize = new Dimension(
      DevicePanel.TABLET_IDIOM_IMG.getIconWidth(), devicesHeader.getPreferredSize().height);
    devicesHeader.setPreferredSize(headerSize);

    JPanel panel = new JPanel(new BorderLayout());
    panel.setOpaque(false);
    panel.setBorder(
      BorderFactory.createEmptyBorder(0, DevicePanel.IDIOM_LEFT_PADDING, HEADER_BOTTOM_SPACING, 0));
    panel.add(devicesHeader, BorderLayout.WEST);
    panel.add(Box.createHorizontalGlue(), BorderLayout.CENTER);
    return panel;
  }

  /**
   * Only relabels; the button exists only when the constructor created it.
   */
  private void updateUi(Person person) {
    if (_permissionButton != null) {
      _permissionButton.setText(createPermissionButtonText(person));
    }
  }

  /**
   * The label names the action that flips the current state: enabled access yields "Revoke
   * Access", disabled yields "Restore Access".
   */
  private String createPermissionButtonText(Person person) {
    return (person.isAccessEnabled() ? "Revoke" : "Restore") + " Access";
  }
}
