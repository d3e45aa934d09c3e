package com.crashlytics.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small functional helpers over collections.
 */
public class FunctionalUtil {

  /**
   * Supplies a value on demand, or fails with E.
   */
  public interface Provider<T, E extends Exception> {
    T get() throws E;
  }

  /**
   * Tells which group an element belongs to.
   */
  public interface Grouper<T, K> {
    K group(T element);
  }

  /**
   * Groups the elements by key. Groups keep the order in which their keys first appear, and each
   * group keeps its elements' order. Null elements give an empty map.
   */
  public static <T, K> Map<K, List<T>> groupBy(Grouper<T, K> grouper, Iterable<T> elements) {
    Map<K, List<T>> groups = new LinkedHashMap<K, List<T>>();
    if (elements == null) {
      return groups;
    }
    for (T element : elements) {
      K key = grouper.group(element);
      List<T> group = groups.get(key);
      if (group == null) {
        group = new ArrayList<T>();
        groups.put(key, group);
      }
      group.add(element);
    }
    return groups;
  }

  /**
   * Sorts each group's elements in place and returns the same map.
   */
  public static <K, T> Map<K, List<T>> sortValues(Comparator<? super T> comparator, Map<K, List<T>> groups) {
    for (List<T> group : groups.values()) {
      Collections.sort(group, comparator);
    }
    return groups;
  }

  /**
   * Maps each element by its name, keeping the elements' order.
   */
  public static <T extends HasName> Map<String, T> zipByName(Iterable<T> elements) {
    Map<String, T> byName = new LinkedHashMap<String, T>();
    for (T element : elements) {
      byName.put(element.getName(), element);
    }
    return byName;
  }
}
