/*
 * Expandable list model backed by an ArrayList, where every row can expand. setItems replaces the
 * contents with a copy of the given list and addItems appends, both firing a whole-list change;
 * addItem inserts one non-null item and fires an add event with its position.
 */
package com.crashlytics.swing.ota;

import com.crashlytics.swing.AbstractExpandableListModel;

import java.util.ArrayList;
import java.util.List;

public class SimpleExpandableListModel<T> extends AbstractExpandableListModel<T> {
  private List<T> _items;

  public SimpleExpandableListModel() {
    _items = new ArrayList<T>();
  }

  public void setItems(final List<T> items) {
    // Copying means later changes to the caller's list do not reach the model.
    _items = new ArrayList<T>(items);
    fireItemsChanged();
  }

  public void addItems(List<T> items) {
    _items.addAll(items);
    fireItemsChanged();
  }

  /**
   * A copy, so the caller may change it without touching the model.
   */
  public List<T> getItems() {
    return new ArrayList<T>(_items);
  }

  public int getSize() {
    return _items.size();
  }

  public T itemAt(final int index) {
    return _items.get(index);
  }

  public boolean isExpandable(final int index) {
    return true;
  }

  public void addItem(final T item) {
    addItem(item, _items.size());
  }

  /**
   * The index must lie between 0 and the current size, otherwise ArrayList.add throws
   * IndexOutOfBoundsException before any event fires; null items are refused with
   * IllegalArgumentException.
   */
  public void addItem(final T item, final int index) {
    if (null == item) {
      throw new IllegalArgumentException("item must not be null");
    }

    _items.add(index, item);
    fireItemAdded(item, index);
  }
}
