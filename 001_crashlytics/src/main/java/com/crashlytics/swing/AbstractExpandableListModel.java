/*
 * Keeps the listener registry for expandable list models and gives subclasses two ways to notify
 * it. Listeners live in a copy-on-write list, so a notification loop can run while others register
 * or unregister without a ConcurrentModificationException. Null listeners are ignored on both add
 * and remove.
 */
package com.crashlytics.swing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

public abstract class AbstractExpandableListModel<T> implements ExpandableListModel<T> {
  private final List<ExpandableListModelListener<T>> _listeners = new CopyOnWriteArrayList<ExpandableListModelListener<T>>();
  
  @Override
  public void addExpandableListModelListener(ExpandableListModelListener<T> listener) {
    if (listener != null) {
      _listeners.add(listener);
    }
  }
  
  @Override
  public void removeExpandableListModelListener(ExpandableListModelListener<T> listener) {
    if (listener != null) {
      _listeners.remove(listener);
    }
  }
  
  /**
   * The whole-list notice is deferred to the Swing event thread, so listeners registered before
   * the task actually runs are included.
   */
  protected void fireItemsChanged() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        for (ExpandableListModelListener<T> listener : _listeners) {
          listener.itemsChanged();
        }
      }
    });
  }
  
  /**
   * Unlike fireItemsChanged, this notifies each listener at once on the caller's thread rather
   * than through invokeLater.
   */
  protected void fireItemAdded(T item, int index) {
    for (ExpandableListModelListener<T> listener : _listeners) {
      listener.itemAdded(item, index);
    }
  }
}
