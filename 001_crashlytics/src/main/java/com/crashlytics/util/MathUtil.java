package com.crashlytics.util;

/**
 * Placement arithmetic for laying out components.
 */
public class MathUtil {

  /**
   * The offset that centres an item of the given size in the space.
   */
  public static int middleAlign(int space, int size) {
    return weightedAlign(space, size, 0.5);
  }

  /**
   * The offset that leaves the given fraction of the free space before the item.
   */
  public static int weightedAlign(int space, int size, double weight) {
    return (int) ((space - size) * weight);
  }
}
