/*
 * Indexed list of items, each flagged as expandable or not, plus registration of change listeners.
 */
package com.crashlytics.swing;

public interface ExpandableListModel<T> {

  void addExpandableListModelListener(ExpandableListModelListener<T> l);

  void removeExpandableListModelListener(ExpandableListModelListener<T> l);

  int getSize();

  T itemAt(int index);

  boolean isExpandable(int index);
}
