/*
 * An immutable pair with value equality: two pairs are equal when both parts are equal (nulls
 * included), and equal pairs hash alike.
 */
package com.crashlytics.tools.utils;

import com.google.common.base.Objects;

/**
 * Two values kept together.
 */
public class Pair<A, B> {
  public final A fst;
  public final B snd;

  public Pair(A fst, B snd) {
    this.fst = fst;
    this.snd = snd;
  }

  public static <A, B> Pair<A, B> pairOf(A fst, B snd) {
    return new Pair<A, B>(fst, snd);
  }

  @Override
  public boolean equals(Object o) {
    // instanceof accepts subclasses, so an IdenticalPair equals a Pair holding the same values.
    if (!(o instanceof Pair)) {
      return false;
    }
    Pair<?, ?> other = (Pair<?, ?>) o;
    return Objects.equal(fst, other.fst) && Objects.equal(snd, other.snd);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(fst, snd);
  }

  @Override
  public String toString() {
    return "(" + fst + ", " + snd + ")";
  }
}
