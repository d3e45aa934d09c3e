/*
 * Keeps groups and people in two lists and exposes them as one flat list, with every group ahead
 * of every person. A flat index below groupsSize() selects a group, and any higher index selects
 * the person at that index minus the group count. setItems and addItem change only the people
 * list, setGroups replaces the groups, and each mutation fires a change event.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.api.ota.DistributionSelectableItem;
import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.PersonGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for selecting groups or persons from a list.
 */
public class DistributionSelectableListModel extends SimpleExpandableListModel<DistributionSelectableItem> {

  private final List<PersonGroup> _groups = new ArrayList<PersonGroup>();
  private final List<Person> _people = new ArrayList<Person>();

  @Override
  public int getSize() {
    return _groups.size() + _people.size();
  }

  @Override
  public List<DistributionSelectableItem> getItems() {
    List<DistributionSelectableItem> results = new ArrayList<DistributionSelectableItem>();
    results.addAll(_groups);
    results.addAll(_people);
    return results;
  }

  @Override
  public void setItems(List<DistributionSelectableItem> items) {
    _people.clear();
    // Every item must be a Person; a group passed here fails the cast with ClassCastException, and
    // the existing groups are left untouched.
    for (DistributionSelectableItem person : items) {
      _people.add((Person) person);
    }
    fireItemsChanged();
  }

  @Override
  public DistributionSelectableItem itemAt(int index) {
    // With 2 groups, index 1 returns the second group and index 3 returns the person at people
    // index 1.
    return index < _groups.size() ? _groups.get(index) : _people.get(index - _groups.size());
  }

  @Override
  public boolean isExpandable(int index) {
    return itemAt(index).isExpandable();
  }

  @Override
  public void addItem(DistributionSelectableItem item) {
    // position is relative to the people list
    addItem(item, _people.size());
  }

  @Override
  public void addItem(DistributionSelectableItem item, int position) {
    if (item == null) {
      throw new IllegalArgumentException("item must not be null");
    }
    // position indexes the people list, so the event is reported at the flat index: with 2 groups,
    // inserting at position 0 fires at index 2.
    _people.add(position, (Person) item);
    fireItemAdded(item, position + _groups.size());
  }

  public void setGroups(List<PersonGroup> groups) {
    _groups.clear();
    _groups.addAll(groups);
    fireItemsChanged();
  }

  public List<PersonGroup> getGroups() {
    return new ArrayList<PersonGroup>(_groups);
  }

  public void addPeople(List<Person> people) {
    _people.addAll(people);
    fireItemsChanged();
  }

  public void setPeople(List<Person> people) {
    _people.clear();
    addPeople(people);
  }

  public List<Person> getPeople() {
    return new ArrayList<Person>(_people);
  }

  public int groupsSize() {
    return _groups.size();
  }
}
