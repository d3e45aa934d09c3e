package com.crashlytics.swing;

/**
 * Interface implemented by builders of {@link ExpandableComponent} instances.
 *
 * @param <T> type of items in the list
 */
public interface ExpandableListComponentBuilder<T> {
  
  /**
   * This builds an {@link ExpandableComponent} for the given item.
   * 
   * @param item model item
   * @param index the index of the component in the ExpandableList
   * @param expandable true if this component supports expansion
   * @return component for the item
   */
  public ExpandableComponent buildComponentFor(T item, int index, boolean expandable);
}
