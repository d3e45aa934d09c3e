package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.Person;
import com.crashlytics.swing.borders.RowBorder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Tester row used to choose people. Selection events from the person panel go straight to the
 * given listener. Clicking an expandable row toggles the device list.
 */
public class ExpandableSelectPeopleComponent extends ExpandablePeopleComponent {
    private static final int MAX_WIDTH = 290;

    private final PersonPanel _personPanel;
    private final DevicesPanel _devicesPanel;

    public ExpandableSelectPeopleComponent(Person person, boolean expandable, PersonSelectionListener selectionListener) {
        _personPanel = new PersonPanel(person);
        // A person the model marks as not expandable (no devices) ignores the click.
        if (expandable) {
            _personPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    _personPanel.setExpanded(!_personPanel.isExpanded());
                    fireExpansionChangeRequested();
                }
            });
        }
        _personPanel.addPersonSelectionListener(selectionListener);
        _devicesPanel = new DevicesPanel(person.devices);

        setLayout(new BorderLayout());
        setBorder(new RowBorder());
        add(_personPanel, BorderLayout.CENTER);
        add(_devicesPanel, BorderLayout.SOUTH);

        // Rows start collapsed.
        setExpansionRatio(0);
    }

    @Override
    public Dimension getPreferredSize() {
        // The width is always 290 pixels whatever the content. Only the height comes from the
        // layout.
        final Dimension d = super.getPreferredSize();
        return new Dimension(MAX_WIDTH, d.height);
    }

    @Override
    protected JComponent getExpansionComponent() {
        return _devicesPanel;
    }

    @Override
    protected int getExpansionPreferredHeight() {
        return _devicesPanel.getPreferredHeight();
    }
}
