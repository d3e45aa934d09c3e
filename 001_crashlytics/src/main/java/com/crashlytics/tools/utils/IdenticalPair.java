package com.crashlytics.tools.utils;

/**
 * A pair whose two values have the same type.
 */
public class IdenticalPair<T> extends Pair<T, T> {

  public IdenticalPair(T fst, T snd) {
    super(fst, snd);
  }

  /**
   * When reversed, the values trade places: snd becomes fst.
   */
  public static <T> IdenticalPair<T> identicalPairOf(T fst, T snd, boolean reversed) {
    return reversed ? new IdenticalPair<T>(snd, fst) : new IdenticalPair<T>(fst, snd);
  }
}
