/*
 * One tester row within a release. Clicking the person panel toggles expansion of the devices
 * panel below it. A permission toggle reported by the devices panel runs a server update on a
 * background thread, re-fetches the release, replaces the stored person and refreshes both panels
 * on the event thread. The devices panel is told that the toggle finished in every outcome.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.WebApi;
import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.Release;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.swing.borders.RowBorder;
import com.crashlytics.tools.android.DeveloperTools;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class ExpandableDistributionPersonComponent extends ExpandablePeopleComponent implements DevicesPanelListener {
    private final DistributionPersonPanel _personPanel;
    private final DevicesPanel _devicesPanel;
    private final ReleaseSummary _releaseSummary;
    private final String _apiKey;
    private final String _appPackageName;

    /**
     * Not final because it is replaced by the server's copy after an update. It is written on the
     * worker thread and read inside invokeLater on the event thread.
     */
    private Person _person;

    public ExpandableDistributionPersonComponent(String apiKey, String appPackageName, ReleaseSummary releaseSummary, Person person) {
        _apiKey = apiKey;
        _appPackageName = appPackageName;
        _releaseSummary = releaseSummary;
        _person = person;
        _personPanel = new DistributionPersonPanel(person);
        _personPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The panel's flag is flipped first, then the expansion request goes out; the
                // devices panel is the part that expands.
                _personPanel.setExpanded(!_personPanel.isExpanded());
                fireExpansionChangeRequested();
            }
        });
        _devicesPanel = new DevicesPanel(person.devices, true, person);
        _devicesPanel.addDevicesPanelListener(this);

        setLayout(new BorderLayout());
        setBorder(new RowBorder());
        add(_personPanel, BorderLayout.CENTER);
        add(_devicesPanel, BorderLayout.SOUTH);

        // Rows start fully collapsed.
        setExpansionRatio(0);
    }

    @Override
    protected JComponent getExpansionComponent() {
        return _devicesPanel;
    }

    @Override
    protected int getExpansionPreferredHeight() {
        return _devicesPanel.getPreferredHeight();
    }

    @Override
    public void permissionToggled(Person entry) {
        /*
         * Update the access server-side in the background, then refresh the local person from the server's data.
         */
        asyncUpdatePermission();
    }

    private void asyncUpdatePermission() {
        // Each toggle starts a new named thread, so the network calls stay off the event thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updatePermission();
            }
        }, "Crashlytics Tester Permission Updater").start();
    }

    private void updatePermission() {
        final WebApi webApi = DeveloperTools.getWebApi();

        boolean success = false;

        try {
            /*
             * First, we need to use the UpdateAccess API endpoint to modify access for the person whose permission was toggled.
             */
            success = webApi.updateAccess(_apiKey, _appPackageName, _releaseSummary.instanceIdentifier, _releaseSummary.displayVersion,
                    _releaseSummary.buildVersion, _person.invitationId, !_person.isAccessEnabled());
            if (success) {
                /*
                 * Next, we need to fetch the updated release data so that the IDE's models reflect any changes made server-side.
                 */
                final Release release = webApi.getRelease(_apiKey, _appPackageName, _releaseSummary.instanceIdentifier, _releaseSummary.displayVersion,
                        _releaseSummary.buildVersion);

                // Next, find the changed person in the list of people
                final Person updatedEntry = findMatchingEntryOrNull(_person, release.people);

                if (updatedEntry != null) {
                    _person = updatedEntry;
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            _personPanel.setPerson(_person);
                            _devicesPanel.setPerson(_person);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, and the finally block still runs afterwards.
            DeveloperTools.logE("Crashlytics ran into trouble while changing tester access.", e);
        } finally {
            // This runs on success, on a false reply from the server and on an exception alike.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Notify the devices panel that the permission toggle has finished, whether it was successful or not
                    _devicesPanel.permissionToggleFinished();
                }
            });
        }
    }

    /**
     * A linear scan that returns the first entry with an equal invitationId, or null. equals is
     * called on prevEntry's id, so that id must be non-null.
     */
    private Person findMatchingEntryOrNull(Person prevEntry, List<Person> updatedEntries) {
        for (Person entry : updatedEntries) {
            if (prevEntry.invitationId.equals(entry.invitationId)) {
                return entry;
            }
        }

        return null;
    }
}
