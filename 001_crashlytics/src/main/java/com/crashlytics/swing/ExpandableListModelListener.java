/*
 * Callbacks a list model listener receives when items change in general or one item is added.
 */
package com.crashlytics.swing;

public interface ExpandableListModelListener<T> {

  void itemsChanged();

  void itemAdded(T item, int index);

}
