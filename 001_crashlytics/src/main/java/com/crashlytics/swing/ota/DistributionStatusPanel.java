/*
 * Shows a release's distribution as a summary panel above a vertically scrolling, expandable list
 * of at most 20 people. Each list row is built by the component builder as an
 * ExpandableDistributionPersonComponent. setRelease stores the release and rebuilds through
 * updateUi, which feeds the summary, picks the people to show and decides whether a footer linking
 * to the web summary appears. The builder reads _app and _release when it builds rows, so those
 * fields are shared between updateUi and the list.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.App;
import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.PersonModifiedAtComparator;
import com.crashlytics.api.ota.Release;
import com.crashlytics.swing.CustomScrollPane;
import com.crashlytics.swing.ExpandableComponent;
import com.crashlytics.swing.ExpandableList;
import com.crashlytics.swing.ExpandableListComponentBuilder;
import com.crashlytics.swing.UiUtils;
import com.crashlytics.swing.borders.RowBorder;
import com.crashlytics.tools.ide.app.Resources;
import com.crashlytics.tools.ide.app.ota.OtaDistributionStatusPage;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.CompoundBorder;

/**
 * Status panel for a particular release showing the people associated with the distribution.
 */
public class DistributionStatusPanel extends JPanel {

  private static final ImageIcon SEPARATOR_IMG =
    Resources.createIcon("resources/Backgrounds/background.distribution.status.separator.png");

  private static final int PERSON_LIST_LIMIT = 20;

  private ExpandableListComponentBuilder<Person> _componentBuilder =
    new ExpandableListComponentBuilder<Person>() {
      @Override
      public ExpandableComponent buildComponentFor(Person item, int index, boolean expandable) {
        // Reads the current _release, so rows are built against whichever release updateUi last
        // stored; updateUi supplies people only when a release is present.
        return new ExpandableDistributionPersonComponent(
          _app.getOrganization().getApiKey(), _app.getBundleIdForDisplay(), _release.summary, item);
      }
    };

  private DistributionStatusSummaryPanel _summaryPanel;
  private ExpandableList<Person> _personList;
  private Release _release;
  private App _app;
  private SimpleExpandableListModel<Person> _personListModel;

  /**
   * _app must be assigned, and initComponents must run, before updateUi, which uses the summary
   * panel, list and model created there. The first updateUi runs with no release and shows an
   * empty list.
   */
  public DistributionStatusPanel(OtaDistributionStatusPage page) {
    _app = page.getApp();
    setOpaque(false);
    initComponents(page);
    layoutComponents();
    updateUi();
  }

  public void setRelease(Release release) {
    _release = release;
    updateUi();
  }

  private void initComponents(OtaDistributionStatusPage page) {
    _summaryPanel = new DistributionStatusSummaryPanel(page);
    _personListModel = new SimpleExpandableListModel<Person>();
    _personList = new ExpandableList<Person>(_personListModel, _componentBuilder);
  }

  private void layoutComponents() {
    setLayout(new BorderLayout(0, 0));

    // adding the summary on top
    JPanel topPanel = new JPanel(new BorderLayout(0, 0));
    topPanel.setOpaque(false);
    topPanel.add(_summaryPanel, BorderLayout.CENTER);

    JScrollPane scrollPane = new CustomScrollPane(_personList);
    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(
      new CompoundBorder(new RowBorder(), scrollPane.getBorder()));

    // summary on top, the person list filling the rest
    add(topPanel, BorderLayout.NORTH);
    add(scrollPane, BorderLayout.CENTER);
  }

  private void updateUi() {
    _summaryPanel.setRelease(_release);

    List<Person> people;
    boolean showFooterRow = false;
    if (_release == null) {
      people = Collections.emptyList();
    } else {
      // The footer appears only when the release counts more people than the 20 shown. For a count
      // of 25, remaining is 5 and the text reads "5 more testers on this release."
      showFooterRow = _release.getPeopleCount() > PERSON_LIST_LIMIT;
      if (showFooterRow) {
        int remaining = (int) _release.getPeopleCount() - PERSON_LIST_LIMIT;
        String queryMessage =
          UiUtils.pluralize(remaining, "tester", "testers");
        String plainText = remaining + " more " + queryMessage + " on this release.";
        String linkText = "View on web";
        String url = _release.getSummaryLink();
        DistributionStatusFooterRow statusFooterRow =
          new DistributionStatusFooterRow(plainText, linkText, url);
        // A footer component is replaced only when one is needed; when the count is 20 or below,
        // the earlier footer stays attached and false is passed to setShowingFooterRow below.
        _personList.setFooterRowComponent(statusFooterRow);
      }
      // Sorts a copy by PersonModifiedAtComparator, leaving _release.people unchanged, then keeps
      // the first 20.
      List<Person> allPeople =
        Ordering.from(new PersonModifiedAtComparator()).sortedCopy(_release.people);
      people = Lists.newArrayList(Iterables.limit(allPeople, PERSON_LIST_LIMIT));
    }
    _personList.setShowingFooterRow(showFooterRow);
    _personListModel.setItems(people);
  }
}
