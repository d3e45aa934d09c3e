/*
 * Runs a wizard page where the user picks which testers, tester groups and new email invitees get
 * access to one app release before moving on to the release notes page. Each time the page is
 * shown, three worker threads fetch the release's access data, the organization's people and the
 * release notes, and a fourth thread waits on a shared latch. When all three succeed, the list
 * model is filled on the Swing thread and Next is enabled; otherwise the page goes back. After
 * that, the invite box, CSV import and group checkboxes change the shared
 * DistributionSelectableListModel. onClickNext then splits the selected items into tester ids,
 * group ids and invitation emails.
 */
package com.crashlytics.tools.ide.app.ota;

import com.crashlytics.api.App;
import com.crashlytics.api.AppRelease;
import com.crashlytics.api.AuthenticationException;
import com.crashlytics.api.GoogleAnalyticsScreenView;
import com.crashlytics.api.User;
import com.crashlytics.api.ota.DistributionSelectableItem;
import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.PersonComparator;
import com.crashlytics.api.ota.PersonGroup;
import com.crashlytics.api.ota.PersonGroupComparator;
import com.crashlytics.api.ota.Release;
import com.crashlytics.api.ota.ReleaseNotes;
import com.crashlytics.api.storage.preferences.Preferences;
import com.crashlytics.swing.AppIconNameLabel;
import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.ErrorPanelContainer;
import com.crashlytics.swing.ExpandableComponent;
import com.crashlytics.swing.ExpandableList;
import com.crashlytics.swing.ExpandableListComponentBuilder;
import com.crashlytics.swing.FileChooser;
import com.crashlytics.swing.FlatButton;
import com.crashlytics.swing.HintedTextField;
import com.crashlytics.swing.LayoutUtil;
import com.crashlytics.swing.PageButton;
import com.crashlytics.swing.UiConstants;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.ota.DistributionSelectableListModel;
import com.crashlytics.swing.ota.ExpandableSelectGroupComponent;
import com.crashlytics.swing.ota.ExpandableSelectPeopleComponent;
import com.crashlytics.swing.ota.PersonGroupSelectionListener;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.ide.IdeProject;
import com.crashlytics.tools.ide.app.AppPage;
import com.crashlytics.tools.ide.app.BackButtonAppPage;
import com.crashlytics.util.LabelUpdateCallback;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class OtaPeoplePage extends BackButtonAppPage {

    public static final String ID = "BetaPeople";

    private final ActionListener _inviteActionListener = new ActionListener() {
        @Override public void actionPerformed(ActionEvent e) {
            if (isInviteTextPresent()) {
                final String email = _inviteBox.getText().trim();
                clearInviteBox();

                // If the email is already listed, ensure that it is selected.
                Person existingPerson = getExistingEmailsToPeople().get(email);

                // If the email was not listed, then check and see if the email belongs to a person in
                // the org. If it does, add this person to the selection list.
                if (existingPerson == null) {
                    // Scans every org person, so an email that belongs to someone in the org
                    // reuses that Person object, with its tester id and groups, instead of a bare
                    // email-only entry.
                    for (Person orgPerson : _testerIdToOrgPerson.values()) {
                        if (email.equals(orgPerson.email)) {
                            existingPerson = orgPerson;
                            existingPerson.setSelected(true);
                        }
                    }

                    // Unknown emails become an email-only Person, which onClickNext later sends as
                    // an invitation email.
                    if (existingPerson == null) {
                        existingPerson = new Person(email);
                    }

                    // New entries go in at index 0, at the top of the list. An email that is
                    // already listed is not added again; it only gets selected in the else branch.
                    _selectionListModel.addItem(existingPerson, 0);
                } else {
                    existingPerson.setSelected(true);
                }
            }
        }
    };

    /**
     * Fires on key release, after the field's text has changed, so Add tracks whether the trimmed
     * text is non-empty. setEnabled is only called when the state actually differs.
     */
    private final KeyListener _inviteKeyListener = new KeyAdapter() {
        @Override public void keyReleased(KeyEvent e) {
            boolean textPresent = isInviteTextPresent();
            if (_inviteButton.isEnabled() != textPresent) {
                _inviteButton.setEnabled(textPresent);
            }
        }
    };

    /**
     * Forwards checkbox changes from group rows to handleGroupSelectionChanged.
     */
    private PersonGroupSelectionListener _groupSelectionListener = new PersonGroupSelectionListener() {
        @Override
        public void groupSelectionChanged(PersonGroup group) {
            handleGroupSelectionChanged(group);
        }
    };

    private ExpandableListComponentBuilder<DistributionSelectableItem> _componentBuilder =
            new ExpandableListComponentBuilder<DistributionSelectableItem>() {
        // Builds one row component per model item. Groups get a group component that knows whether
        // it is the last group and whether access comes from the release. People get a people
        // component with a null listener.
        @Override public ExpandableComponent buildComponentFor(DistributionSelectableItem item, int itemIndex, boolean expandable) {
            if (item.isGroup()) {
                // lastGroup is true only for the item whose index equals groupsSize() - 1; with
                // three groups, that is index 2.
                boolean lastGroup = _selectionListModel.groupsSize() - 1 == itemIndex;
                // Reads _release, so rows can only be built after the release data has loaded.
                boolean enabledFromRelease = _release.summary.isAccessEnabledFromRelease();
                return new ExpandableSelectGroupComponent((PersonGroup) item, lastGroup, enabledFromRelease, _groupSelectionListener);
            } else {
                return new ExpandableSelectPeopleComponent((Person) item, expandable, null);
            }
        }
    };

    private final ExpandableList<DistributionSelectableItem>      _selectionList;
    private final ErrorPanelContainer                       _listErrorPanelContainer;
    private final DistributionSelectableListModel           _selectionListModel;

    private final App                                   _app;
    private final User                                  _user;
    private final AppRelease                            _appRelease;
    private final HintedTextField                       _inviteBox;
    private final PageButton                            _inviteButton;
    private final AppIconNameLabel                      _appIconNameLabel;
    private final JButton                               _importCsvButton;

    private final File                                  _distributionFile;
    private final Optional<IdeProject>                  _project;

    /**
     * Each flag is set once its fetch finishes. On later onShow calls the loaders see the flag,
     * skip the network call and count the new latch down straight away.
     */
    private final AtomicBoolean _peopleOnReleaseLoaded = new AtomicBoolean(false);
    private final AtomicBoolean _peopleInOrgLoaded = new AtomicBoolean(false);
    private final AtomicBoolean _releaseNotesLoaded = new AtomicBoolean(false);
    /**
     * Guards displayInitialSelectables so the model is filled only on the first successful load,
     * and later visits keep the user's selections.
     */
    private final AtomicBoolean _initialSelectablesDisplayed = new AtomicBoolean(false);
    /**
     * These fields are written by the loader threads and read on the Swing thread after the latch
     * has been released.
     */
    private ReleaseNotes _releaseNotes;
    private Release _release;
    /**
     * Filled by storeOrgPeopleAndGroups: tester id to org Person, and group id to the set of
     * tester ids in that group.
     */
    private Map<String, Person> _testerIdToOrgPerson;
    private Map<String, Set<String>> _groupIdToTesterIds;
    private List<PersonGroup> _groups;

    public OtaPeoplePage(AppPage backPage, App app, AppRelease appRelease, File distributionFile,
            Optional<IdeProject> project, User user) {
        super(backPage, ID, EnumSet.of(PageConfig.BACK_BUTTON, PageConfig.NEXT_BUTTON), true);

        _distributionFile = distributionFile;
        _project = project;
        _app = app;
        _user = user;
        _appRelease = appRelease;

        // Create the label that shows the app icon, name, and bundle id
        _appIconNameLabel = new AppIconNameLabel();
        _appIconNameLabel.setNameText(app.getName());
        _appIconNameLabel.setBundleIDText(app.getBundleIdForDisplay());
        _appIconNameLabel.setBorder(BorderFactory.createEmptyBorder(18, 18, 18, 18));
        Optional<URL> icon = app.getIconUrl();
        if (icon.isPresent()) {
            // The icon is fetched through the data service, and the callback updates the icon
            // label when it arrives.
            _dataService.getIcon(icon.get(), new LabelUpdateCallback(_appIconNameLabel.getAppIconLabel(), 42));
        }

        // The required CSV format is shown as a tooltip on the import button.
        _importCsvButton = new FlatButton();
        _importCsvButton.setFont(UiUtils.createSystemFont(9, 0));
        // Clicking starts an asynchronous preferences load; the file chooser opens only after that
        // completes.
        _importCsvButton.setAction(new AbstractAction("Import CSV") {
            @Override public void actionPerformed(ActionEvent e) {
                loadPreferencesAndShowCsvFileChooser();
            }
        });
        _importCsvButton.setPreferredSize(new Dimension(74, 24));
        // createPersonFrom reads the columns by position in this same order, so the tooltip
        // describes the only layout the import accepts.
        _importCsvButton.setToolTipText("Required format:  first name,last name,email");

        // The 'invite a tester' action needs a generic text field and button.
        JLabel header = new JLabel("Select Testers to invite");
        header.setFont(UiConstants.TESTER_HEADER_FONT);
        header.setForeground(Color.WHITE);
        // Both Enter in the field and the Add button go to the same listener.
        _inviteBox = new HintedTextField("email address", UiConstants.COLOR_HINT_TEXT, UiConstants.TESTER_HINT_FONT, 2);
        _inviteBox.addActionListener(_inviteActionListener);
        _inviteBox.addKeyListener(_inviteKeyListener);
        _inviteButton = new PageButton("Add");
        _inviteButton.setPreferredSize(new Dimension(74, 29));
        _inviteButton.addActionListener(_inviteActionListener);
        // Add starts disabled because the box starts empty; the key listener turns it on once text
        // is typed.
        _inviteButton.setEnabled(false);

        JPanel messageAndImportPanel = LayoutUtil.createTransparentPanel(new BorderLayout(5, 0));
        messageAndImportPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        messageAndImportPanel.add(header, BorderLayout.CENTER);
        messageAndImportPanel.add(_importCsvButton, BorderLayout.EAST);

        JPanel invitePanel = LayoutUtil.createTransparentPanel(new BorderLayout(5, 0));
        invitePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        invitePanel.add(_inviteBox, BorderLayout.CENTER);
        invitePanel.add(_inviteButton, BorderLayout.EAST);

        JPanel topPanel = LayoutUtil.createTransparentPanel(new BorderLayout(0, 5));
        topPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        topPanel.add(_appIconNameLabel, BorderLayout.NORTH);
        topPanel.add(messageAndImportPanel, BorderLayout.CENTER);
        topPanel.add(invitePanel, BorderLayout.SOUTH);

        // And finally, we build the tabular portion of the view.
        _selectionListModel = new DistributionSelectableListModel();
        _selectionList = new ExpandableList<DistributionSelectableItem>(_selectionListModel, _componentBuilder);
        JScrollPane scrollPane = scrollifyListView(_selectionList);
        scrollPane.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, UiConstants.APP_TABLE_GRID_COLOR));
        // Wraps the list so that load, group and CSV errors can be shown in place of or over the
        // list.
        _listErrorPanelContainer = new ErrorPanelContainer(scrollPane);

        final JPanel buttonPanel = LayoutUtil.createPageNavButtonPanel(
                Optional.of(getBackButton()), Optional.of(getNextButton()));

        // Next put all the components together.
        setLayout(new BorderLayout());
        add(topPanel, BorderLayout.NORTH);
        add(_listErrorPanelContainer, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        // Next stays disabled until all data has been loaded.
        setNextEnabled(false);
    }

    /**
     * Returning false marks this page as not interruptable.
     */
    @Override public boolean isInterruptable() {
        return false;
    }

    /**
     * Loading starts on every show. The loaded flags keep later shows from fetching again.
     */
    @Override public void onShow() {
        asyncLoadData();
        super.onShow();
    }

    @Override protected AnimationType getOnClickBackAnimation() {
        return AnimationType.CROSS_FADE;
    }

    /**
     * Sorts selected items into three lists. Testers go by tester id, groups by group id, and
     * anything else, such as an email-only Person, goes by identifier as an invitation email.
     * Unselected items are dropped.
     */
    @Override protected void onClickNext() {
        // Extract selected items
        List<String> testerIds = new ArrayList<String>();
        List<String> groupIds = new ArrayList<String>();
        List<String> invitationEmails = new ArrayList<String>();
        for (DistributionSelectableItem p : _selectionListModel.getItems()) {
            if (p.isSelected()) {
                if (p.isTester()) {
                    testerIds.add(p.getIdentifier());
                } else if (p.isGroup()) {
                    groupIds.add(p.getIdentifier());
                } else {
                    invitationEmails.add(p.getIdentifier());
                }
            }
        }

        // Passes this page as the back page and hands over the release notes fetched here, so the
        // next page can show them.
        AppPage page = new OtaReleaseNotesPage(this, _app, _appRelease, _distributionFile,
                testerIds, groupIds, invitationEmails, _releaseNotes, _project, _user);
        showPage(page, AnimationType.SLIDE, AnimationDirection.NORMAL);
    }

    /**
     * Preferences for this app are loaded asynchronously. Success opens the chooser with them, and
     * failure shows the same error as a chooser failure.
     */
    private void loadPreferencesAndShowCsvFileChooser() {
        ListenableFuture<Preferences> futurePrefs = getCrashlyticsWindow().getIde().loadPreferencesFor(_app);
        // directExecutor runs the callback on whichever thread completes the future. Because of
        // that, both branches post their work to the Swing thread with invokeLater.
        Futures.addCallback(futurePrefs, new FutureCallback<Preferences>() {
            @Override public void onSuccess(final Preferences result) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override public void run() {
                        showCsvFileChooser(result);
                    }
                });
            }
            @Override public void onFailure(final Throwable t) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override public void run() {
                        handleChooseCsvError(t);
                    }
                });
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Preference key passed to the FileChooser together with the preferences.
     */
    private static final String TESTERS_CSV_PREF_KEY = "TESTERS_CSV_SELECTED_FILE";

    /**
     * Runs on the Swing thread. A null file, whether from cancelling or from an exception while
     * building the chooser, means no import happens.
     */
    private void showCsvFileChooser(Preferences prefs) {
        File selectedFile = null;
        try {
            FileChooser chooser = new FileChooser(getCrashlyticsWindow(), prefs,
                    TESTERS_CSV_PREF_KEY, "Select CSV to Import", "Comma Separated Value files (*.csv)", ".csv");
            selectedFile = chooser.getFile();
        } catch (Exception e) {
            // After an error, selectedFile stays null, so the check below skips the import.
            handleChooseCsvError(e);
        }

        if (selectedFile != null) {
            asyncImportCsv(selectedFile);
        }
    }

    /**
     * Logs the cause and shows a fixed message above the list. The list contents are not changed.
     */
    private void handleChooseCsvError(Throwable t) {
        DeveloperTools.logE("Failed to display a file chooser for CSV import", t);
        _listErrorPanelContainer.showErrorText(
                "Crashlytics couldn't open a file chooser for CSV import.");
    }

    /**
     * CSV parsing runs on its own thread so reading the file does not block the Swing thread.
     * importCsv posts its UI changes back with invokeLater.
     */
    private void asyncImportCsv(final File selectedFile) {
        new Thread(new Runnable() {
            @Override public void run() {
                importCsv(selectedFile);
            }
        }, "CSV Importer").start();
    }

    /**
     * Called when a group checkbox changes. Selecting a group adds its org members who are not yet
     * listed and locks them to the group. Deselecting unlocks them and removes those who were
     * neither listed at load time nor already in the list before. The model is replaced once at
     * the end. The finally block re-enables the UI even after the early return or an error.
     */
    private void handleGroupSelectionChanged(PersonGroup group) {
        try {
            // Disable the UI while doing an update.
            setUiEnabled(false);

            // A group with no known members has nothing to add or remove. Returning here still
            // runs the finally block.
            if (!_groupIdToTesterIds.containsKey(group.id)) {
                return;
            }

            // Determine the various testers ids that we'll need to look through
            List<Person> currentPeople = _selectionListModel.getPeople();
            // Three id sets: who is in the list now, who the release lists at load time
            // (original), and release people hidden by shouldBeListed (unlisted).
            Set<String> currentTesterIds = new HashSet<String>(currentPeople.size());
            Set<String> originalTesterIds = new HashSet<String>(_release.people.size());
            Set<String> unlistedTesterIds = new HashSet<String>(_release.people.size());
            for (Person p : currentPeople) {
                currentTesterIds.add(p.testerId);
            }
            for (Person p : _release.people) {
                // With access from the release, testers who already have access are unlisted.
                // Group changes never add, remove or lock them.
                if (shouldBeListed(p, _release.summary.isAccessEnabledFromRelease())) {
                    originalTesterIds.add(p.testerId);
                } else {
                    unlistedTesterIds.add(p.testerId);
                }
            }

            // Select all people from the all the testers that belong to this group
            Set<String> testerIdsInGroup = _groupIdToTesterIds.get(group.id);
            // Example: the group holds {a, b, c}, a is listed, and b already has access from the
            // release. Only a and c are gathered here; each is locked if the group is selected and
            // unlocked otherwise.
            List<Person> peopleInGroup = new ArrayList<Person>(testerIdsInGroup.size());
            for (String testerId : testerIdsInGroup) {
                // Group members missing from the org map are only logged and are otherwise
                // ignored.
                if (_testerIdToOrgPerson.containsKey(testerId)) {
                    if (!unlistedTesterIds.contains(testerId)) {
                        Person p = _testerIdToOrgPerson.get(testerId);
                        if (group.isSelected()) {
                            p.addLockedByGroup(group);
                        } else {
                            p.removeLockedByGroup(group);
                        }
                        peopleInGroup.add(p);
                    }
                } else {
                    DeveloperTools.logW("Tester ID: " + testerId + " from group : " +
                            group + " was not found in the all testers in org list!", null);
                }
            }

            // If person's current state in the selection list differs, then update their state.
            // a) If the group is selected and the person is not, we need to add them to the list.
            // b) OR if the group was deselected, the person is selected and was not originally
            //    part of the selection, then we remove that person from the list.
            for (Person person : peopleInGroup) {
                // Added people go to the front of the current list. A person is removed only if
                // they were added by a group, so in the example c is removed on deselect and a
                // stays.
                if (shouldAddPersonForGroupSelection(group, person, currentTesterIds)) {
                    currentPeople.add(0, person);
                } else if (shouldRemovePersonForGroupSelection(group, person, currentTesterIds, originalTesterIds)) {
                    currentPeople.remove(person);
                }
            }
            // The model is replaced with the edited people list in a single call.
            _selectionListModel.setPeople(currentPeople);
        } catch (Exception e) {
            // Any failure while editing the list shows a generic message and is logged.
            // Re-enabling still happens in the finally block.
            _listErrorPanelContainer.showErrorText(
                    "Crashlytics couldn't select people in your group.");
            DeveloperTools.logE("An error occurred while handling group selection change.", e);
        } finally {
            // Re-enable the UI.
            setUiEnabled(true);
        }
    }

    /**
     * Add only when the group is now selected and the tester is not in the list yet, which
     * prevents duplicates.
     */
    private boolean shouldAddPersonForGroupSelection(PersonGroup group, Person person, Set<String> currentTesterIds) {
        return group.isSelected() && !currentTesterIds.contains(person.testerId);
    }

    /**
     * Remove only on deselect, and only testers who are listed now but were not in the release's
     * original listed set.
     */
    private boolean shouldRemovePersonForGroupSelection(PersonGroup group, Person person,
            Set<String> currentTesterIds, Set<String> originalTesterIds) {
        return !group.isSelected() &&
                currentTesterIds.contains(person.testerId) && !originalTesterIds.contains(person.testerId);
    }

    /**
     * Maps the email of every non-group item to its Person, in list order. If two items share an
     * email, the map keeps the first position and the later Person.
     */
    private Map<String, Person> getExistingEmailsToPeople() {
        Map<String, Person> emailToPerson = new LinkedHashMap<String, Person>();
        for (DistributionSelectableItem existingItem : _selectionListModel.getItems()) {
            if (!existingItem.isGroup()) {
                Person existingPerson = (Person) existingItem;
                emailToPerson.put(existingPerson.email, existingPerson);
            }
        }
        return emailToPerson;
    }




    /**
     * Runs on the "CSV Importer" thread. Parsing happens here, and every UI change is posted to
     * the Swing thread. Posted runnables run in order, so disable runs first, then the merge (or
     * the error message), then re-enable.
     */
    private void importCsv(final File selectedFile) {
        final List<DistributionSelectableItem> allItems = new ArrayList<DistributionSelectableItem>();

        try {
            // Disable the UI while this operation happens.
            SwingUtilities.invokeLater(new Runnable() {
                @Override public void run() {
                    setUiEnabled(false);
                }
            });

            // Start with items from CSV. For each create a Person and see if the email matches
            // an email on the selection list. If it does, mark it as being selected. If not, add
            // it to the selection list.
            // Columns are read by position: first name, last name, then email, matching the import
            // button's tooltip.
            final List<Person> csvPeople = new ArrayList<Person>();
            // Uses CSVFormat.DEFAULT with the platform default charset. Every record, including a
            // header row if there is one, is turned into a Person.
            CSVParser parser = CSVParser.parse(selectedFile, Charset.defaultCharset(), CSVFormat.DEFAULT);
            // The parser is closed even when a record fails to convert.
            try {
                // All records are parsed before the list is touched. A row with fewer than three
                // columns throws, which jumps to the error handler, and none of the file is
                // merged.
                for (CSVRecord record : parser) {
                    csvPeople.add(createPersonFrom(record));
                }
            } finally {
                parser.close();
            }

            // The merge runs on the Swing thread, so it reads the list model's current contents
            // when it runs.
            SwingUtilities.invokeLater(new Runnable() {
                @Override public void run() {
                    // Example: the list holds x@ and y@, and the CSV holds y@ and z@. y@ gets
                    // selected in place, z@ is new, and the resulting items are [z@, x@, y@].
                    Map<String, Person> emailToPerson = getExistingEmailsToPeople();
                    for (Person newPerson : csvPeople) {
                        Person existingPerson = emailToPerson.get(newPerson.email);

                        // Emails not yet listed are collected in CSV order. This lookup map is not
                        // updated, so a repeated email inside the CSV is added each time.
                        if (existingPerson == null) {
                            allItems.add(newPerson);
                        } else {
                            // Already-listed people are kept as they are and only become selected.
                            existingPerson.setSelected(true);
                        }
                    }

                    // Finally, add the remaining existing items to the list. Now we build the list of all
                    // displayed items by appending any remaining existing emails on to the end (this should
                    // also blow away the group items as well).
                    allItems.addAll(emailToPerson.values());
                    // setItems replaces the model contents with the new people first, followed by
                    // the existing people.
                    _selectionListModel.setItems(allItems);
                }
            });

        } catch (Exception e) {
            // The error path logs the file path and then posts a message. Re-enabling happens in
            // the finally block.
            DeveloperTools.logE("Failed to import CSV from " + selectedFile.getAbsolutePath(), e);

            // Update UI
            SwingUtilities.invokeLater(new Runnable() {
                @Override public void run() {
                    _listErrorPanelContainer.showErrorText("Crashlytics couldn't import " +
                            "testers from that\nCSV file.");
                }
            });

        } finally {
            // Make sure the buttons are enabled again
            SwingUtilities.invokeLater(new Runnable() {
                @Override public void run() {
                    setUiEnabled(true);
                }
            });
        }
    }

    /**
     * Used to lock the page during a group change or CSV import. Back, Next and the invite box
     * follow the flag.
     */
    private void setUiEnabled(boolean enabled) {
        setBackEnabled(enabled);
        setNextEnabled(enabled);
        _inviteBox.setEnabled(enabled);
        // When re-enabling, Add stays disabled unless the invite box holds non-blank text.
        _inviteButton.setEnabled(enabled ? isInviteTextPresent() : false);
    }

    /**
     * Reads columns 0, 1 and 2 as first name, last name and email. Any extra columns are ignored.
     */
    private Person createPersonFrom(CSVRecord record) {
        String firstName = record.get(0);
        String lastName = record.get(1);
        String email = record.get(2);
        return new Person(firstName, lastName, email);
    }

//
// UI Helper methods
//

    private JScrollPane scrollifyListView(JComponent list) {
        // The list only scrolls vertically; the horizontal scroll bar is never shown.
        JScrollPane scrollPane = new CustomScrollPane(list);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        return scrollPane;
    }

    /**
     * Whitespace-only text counts as empty, so "   " keeps Add disabled.
     */
    private boolean isInviteTextPresent() {
        return !_inviteBox.getText().trim().isEmpty();
    }

    /**
     * Also disables Add, because the box is now empty.
     */
    private void clearInviteBox() {
        _inviteBox.setText("");
        _inviteButton.setEnabled(false);
    }

//
// Data loading methods
//

    private void asyncLoadData() {
        // One count per loader. Each loader counts down only when its loaded flag is set, so a
        // failed fetch leaves the latch above zero.
        CountDownLatch loadingLatch = new CountDownLatch(3);
        asyncLoadPeopleOnRelease(loadingLatch);
        asyncLoadReleaseNotes(loadingLatch);
        asyncLoadPeopleInOrg(loadingLatch);
        // The waiter runs on its own thread so the Swing thread is never blocked while the data
        // loads.
        asyncAwaitLoading(loadingLatch);
    }

    /**
     * Runs loadPeopleInOrg on a new named thread.
     */
    private void asyncLoadPeopleInOrg(final CountDownLatch loadingLatch) {
        new Thread(new Runnable() {
            @Override public void run() {
                loadPeopleInOrg(loadingLatch);
            }
        }, "People in Org Loader").start();
    }

    /**
     * Runs loadPeopleOnRelease on a new named thread.
     */
    private void asyncLoadPeopleOnRelease(final CountDownLatch loadingLatch) {
        new Thread(new Runnable() {
            @Override public void run() {
                loadPeopleOnRelease(loadingLatch);
            }
        }, "People on release Loader").start();
    }

    /**
     * Runs loadReleaseNotes on a new named thread.
     */
    private void asyncLoadReleaseNotes(final CountDownLatch loadingLatch) {
        new Thread(new Runnable() {
            @Override public void run() {
                loadReleaseNotes(loadingLatch);
            }
        }, "Release Notes Loader").start();
    }

    /**
     * Waits up to 10 seconds for all three counts. A timeout, an error, or missing data all lead
     * to giveUpAndGoBack.
     */
    private void asyncAwaitLoading(final CountDownLatch loadingLatch) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    boolean loaded = loadingLatch.await(10, TimeUnit.SECONDS);
                    if (loaded) {
                        // A loader can count down even when its data came back null. That is why
                        // the release and the org map are checked here as well as the latch.
                        boolean distributionDataLoaded = _release != null && _testerIdToOrgPerson != null;
                        boolean releaseNotesLoaded = _releaseNotesLoaded.get();
                        if (distributionDataLoaded && releaseNotesLoaded) {
                            completeAwaitLoading();
                        } else {
                            giveUpAndGoBack(null);
                        }
                    } else {
                        giveUpAndGoBack(null);
                    }
                } catch (Exception e) {
                    giveUpAndGoBack(e);
                }
            }
        }, "Load Awaiter").start();
    }

    /**
     * Posts to the Swing thread: fill the list (only on the first load) and then enable Next.
     */
    private void completeAwaitLoading() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() {
                DeveloperTools.logD("Completing load awaiting.");
                displayInitialSelectables();
                setNextEnabled(true);
            }
        });
    }

    /**
     * Logs the failure with the release, then triggers the Back action on the Swing thread. e is
     * null when the cause was a timeout or missing data.
     */
    private void giveUpAndGoBack(Exception e) {
        DeveloperTools.logE("Crashlytics failed to load the necessary data for " + _appRelease, e);
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() {
                onClickBack();
            }
        });
    }

    /**
     * Fetches the release notes for this package, instance and version. Only a completed fetch
     * sets the flag and counts down the latch.
     */
    private void loadReleaseNotes(CountDownLatch loadingLatch) {
        try {
            // Already loaded on an earlier show, so the stored notes are reused and the latch is
            // counted down in the finally block.
            if (_releaseNotesLoaded.get()) {
                DeveloperTools.logD("Short circuiting release notes loading for " + _appRelease);
            } else {
                String apiKey = _app.getOrganization().getApiKey();
                _releaseNotes = DeveloperTools.getWebApi().getReleaseNotes(apiKey,
                        _appRelease.packageName, _appRelease.instanceIdentifier,
                        _appRelease.displayVersion, _appRelease.buildVersion);
                // A null result is replaced by a default ReleaseNotes object, so the next page
                // always receives a non-null value.
                if (_releaseNotes == null) {
                    _releaseNotes = new ReleaseNotes("text", "");
                }
                _releaseNotesLoaded.set(true);
            }

        } catch (AuthenticationException e) {
            DeveloperTools.logW("Crashlytics authentication failed.", e);
            // Shows the login page. The flag stays false, so this loader does not count the latch
            // down and the waiter runs into its timeout.
            super.showLoginPage(this);
        } catch (Exception e) {
            DeveloperTools.logE("Crashlytics failed to fetch release notes for " + _appRelease, e);
        } finally {
            // Counts down only after success, whether from this call or an earlier one. Failures
            // leave the count in place.
            if (_releaseNotesLoaded.get()) {
                DeveloperTools.logD("Signaling release notes loaded for " + _appRelease);
                loadingLatch.countDown();
            }
        }
    }

    /**
     * Fetches everyone in the organization for this package and builds the lookup maps.
     */
    private void loadPeopleInOrg(CountDownLatch loadingLatch) {
        try {
            if (_peopleInOrgLoaded.get()) {
                DeveloperTools.logD("Short circuiting people in org loading for " + _appRelease);
            } else {
                String apiKey = _app.getOrganization().getApiKey();
                List<Person> peopleInOrg = DeveloperTools.getWebApi().getPeopleInOrganization(apiKey, _appRelease.packageName);
                // The flag is set before the null check, so a null result still counts the latch
                // down. The waiter then sees the org map is null and goes back.
                _peopleInOrgLoaded.set(true);
                if (peopleInOrg == null) {
                    DeveloperTools.logE("Crashlytics failed to load people in org for " + _appRelease, null);
                } else {
                    // Store a lookup map for tester id to person as well as group id to tester ids
                    storeOrgPeopleAndGroups(peopleInOrg);
                }
            }
        } catch (AuthenticationException e) {
            DeveloperTools.logW("Crashlytics authentication failed.", e);
            super.showLoginPage(this);
        } catch (Exception e) {
            // Any other failure is only logged. The flag stays false, and the waiter ends up
            // timing out.
            DeveloperTools.logE("Unable to load people in org", e);
        } finally {
            if (_peopleInOrgLoaded.get()) {
                DeveloperTools.logD("Signaling people in org loaded for " + _appRelease);
                loadingLatch.countDown();
            }
        }
    }

    /**
     * Rebuilds both maps from scratch. Example: a person a in groups g1 and g2 produces g1 -> {a}
     * and g2 -> {a}. A repeated tester id keeps the last Person, and the sets drop repeated ids.
     */
    private void storeOrgPeopleAndGroups(List<Person> peopleInOrg) {
        _testerIdToOrgPerson = new HashMap<String, Person>();
        _groupIdToTesterIds = new HashMap<String, Set<String>>();
        for (Person p : peopleInOrg) {
            _testerIdToOrgPerson.put(p.testerId, p);

            for (PersonGroup group : p.groups) {
                // Creates each group's set on first use.
                Set<String> testerIds = _groupIdToTesterIds.get(group.id);
                if (testerIds == null) {
                    testerIds = new HashSet<String>();
                    _groupIdToTesterIds.put(group.id, testerIds);
                }
                testerIds.add(p.testerId);
            }
        }
    }

    /**
     * Fetches the release's access data: its summary, people and groups.
     */
    private void loadPeopleOnRelease(CountDownLatch loadingLatch) {
        try {
            if (_peopleOnReleaseLoaded.get()) {
                DeveloperTools.logD("Short circuiting people on release loading for " + _appRelease);
            } else {
                String apiKey = _app.getOrganization().getApiKey();
                _release = DeveloperTools.getWebApi().getAccessToRelease(apiKey,
                        _appRelease.packageName, _appRelease.instanceIdentifier,
                        _appRelease.displayVersion, _appRelease.buildVersion);
                // Like the org loader, the flag is set before the null check. A null release still
                // counts down and is caught by the waiter's _release check.
                _peopleOnReleaseLoaded.set(true);

                if (_release == null) {
                    DeveloperTools.logE("Crashlytics failed to load people on release for " + _appRelease, null);
                } else {
                    // Keeps a sorted copy of the release's groups.
                    _groups = new ArrayList<PersonGroup>(_release.groups);
                    Collections.sort(_groups, new PersonGroupComparator());
                }
            }
        } catch (AuthenticationException e) {
            // Shows the login page. The latch is not counted down for this loader.
            DeveloperTools.logW("Crashlytics authentication failed.", e);
            super.showLoginPage(this);
        } catch (Exception e) {
            DeveloperTools.logE("Unable to load people", e);
        } finally {
            // Counts down only once the fetch has completed, in this call or an earlier one.
            if (_peopleOnReleaseLoaded.get()) {
                DeveloperTools.logD("Signaling people on release loaded for " + _appRelease);
                loadingLatch.countDown();
            }
        }
    }

    /**
     * Runs on the Swing thread after all loads succeed. It builds the group list and the people
     * list, which contains org Person objects carrying each tester's release state, plus members
     * of enabled groups.
     */
    private void displayInitialSelectables() {
        // getAndSet makes this run only once, even if a later show completes loading again.
        if (_initialSelectablesDisplayed.getAndSet(true)) {
            DeveloperTools.logD("Short circuiting display of initial selectables.");
            return;
        }
        DeveloperTools.logD("Displaying initial selectables.");

        // Build the initial user interface states, where selected people and groups show as selected.
        final boolean accessFromRelease = _release.summary.isAccessEnabledFromRelease();
        // The value decides both which groups are hidden and, through shouldBeListed, which people
        // are shown.
        DeveloperTools.logD("Access enabled from release: " + accessFromRelease);

        // With access from the release, hide enabled groups that have no new testers.
        List<PersonGroup> groups = Lists.newArrayList(Iterables.filter(_release.groups, new Predicate<PersonGroup>() {
            // With access from the release, an enabled group is shown only if it has new testers.
            // Example: an enabled group with 0 new testers is hidden, and one with 2 is kept.
            // Every other group is always shown.
            @Override public boolean apply(PersonGroup input) {
                return (accessFromRelease && input.isAccessEnabled()) ? input.getNewTesterCount() > 0 : true;
            }
        }));
        // Groups are sorted with PersonGroupComparator before they go into the model.
        Collections.sort(groups, new PersonGroupComparator());
        _selectionListModel.setGroups(groups);

        // Setup the master list of people and notify them if they are locked by a group.
        Set<String> testerIdsFromEnabledGroups = new HashSet<String>();
        // Only shown, access-enabled groups lock their members and contribute tester ids. Members
        // missing from the org map are skipped when locking.
        for (PersonGroup group : groups) {
            if (group.isAccessEnabled() && _groupIdToTesterIds.containsKey(group.id)) {
                Set<String> testerIds = _groupIdToTesterIds.get(group.id);
                for (String testerId : testerIds) {
                    if (_testerIdToOrgPerson.containsKey(testerId)) {
                        _testerIdToOrgPerson.get(testerId).addLockedByGroup(group);
                    }
                }
                testerIdsFromEnabledGroups.addAll(testerIds);
            }
        }
        List<Person> people = new ArrayList<Person>();
        // Release people are resolved to their org Person, so group locks and org details carry
        // over. Release people who are not in the org are left out.
        for (Person p : _release.people) {
            if (_testerIdToOrgPerson.containsKey(p.testerId)) {
                Person fullPerson = _testerIdToOrgPerson.get(p.testerId);

                // Copies this release's access and selection state onto the shared org Person,
                // which is also the object the group handler and invite lookups use.
                fullPerson.setAccess(p.getAccess());
                fullPerson.setSelected(p.isSelected());

                // With access from the release, only people without access are shown; otherwise
                // everyone is shown.
                if (shouldBeListed(fullPerson, accessFromRelease)) {
                    people.add(fullPerson);
                }

                // Every release person is removed from the leftover set, even if they were not
                // listed, so hidden people are not added back below.
                if (testerIdsFromEnabledGroups.contains(fullPerson.testerId)) {
                    testerIdsFromEnabledGroups.remove(fullPerson.testerId);
                }
            }
        }

        // The remaining tester ids belong to enabled groups but not to the release's people,
        // so add them to the ui list of people as well.
        for (String testerId : testerIdsFromEnabledGroups) {
            // Group members who are not among the release's people are shown too, if they are in
            // the org map.
            if (_testerIdToOrgPerson.containsKey(testerId)) {
                people.add(_testerIdToOrgPerson.get(testerId));
            }
        }

        // Finally sort the people and fill the selected people list.
        Collections.sort(people, new PersonComparator());
        // The people list is sorted with PersonComparator before it fills the model.
        _selectionListModel.setPeople(people);
    }

    /**
     * Example: with access from the release, a tester whose access is already enabled returns
     * false and is hidden. When access is not from the release, everyone returns true.
     */
    private boolean shouldBeListed(Person fullPerson, final boolean accessFromRelease) {
        return accessFromRelease ? !fullPerson.isAccessEnabled() : true;
    }

    /**
     * Adds the app's organization id to the analytics screen view built by the superclass.
     */
    @Override public GoogleAnalyticsScreenView.Builder createScreenViewBuilder() {
        return super.createScreenViewBuilder().organizationId(_app.getOrganization().getId());
    }
}
